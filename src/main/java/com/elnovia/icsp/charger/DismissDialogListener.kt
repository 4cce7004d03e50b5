/*
 * Closes whichever dialog's button was clicked; one shared instance serves every dialog.
 */
package com.elnovia.icsp.charger

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.dismiss()
    }
}
