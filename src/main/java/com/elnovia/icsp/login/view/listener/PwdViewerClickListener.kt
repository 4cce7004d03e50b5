/*
 * Toggles whether an EditText shows its password as plain text and swaps the clicked view's
 * background icon to match; the listener keeps its own visibility flag, which starts as hidden.
 */
package com.elnovia.icsp.login.view.listener

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText

import com.elnovia.icsp.R

/**
 * 点击切换文本框中的密码是否可见
 * */

class PwdViewerClickListener : View.OnClickListener {
    private lateinit var et_target: EditText
    private var password_visilbe: Boolean = false

    constructor(et: EditText) {
        this.et_target = et
        password_visilbe = false

    }

    override fun onClick(v: View?) {
        et_target.requestFocus()

        // The flag holds the state from before this click, so true means the text is shown now and
        // gets masked again here.
        if (password_visilbe) {
            v!!.setBackgroundResource(R.drawable.icon_password_invisible)
            et_target.setTransformationMethod(PasswordTransformationMethod.getInstance())
        } else {
            v!!.setBackgroundResource(R.drawable.icon_password_visible)
            et_target.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
        }
        password_visilbe = !password_visilbe
        // Puts the cursor after the last character once the transformation has been swapped.
        et_target.setSelection(et_target.getText().length)


    }

}
