/*
 * Shows the ports of one charging point in a list and hands the chosen port back to a caller.
 * onCreate settles the ChargePointInfo, initV builds the list from its chargingpile entries, and a
 * row tap sends that port's chargeinterfaceno through myCallback before closing. The close icon
 * dismisses without any callback, and nothing is reported if setMyCallback was never called.
 */
package com.elnovia.icsp.dialog

import android.os.Bundle
import android.support.v4.app.CommDialog
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView

import com.elnovia.icsp.R
import com.elnovia.icsp.adapter.SelectReadyChargerPortListAdapter
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.beans.ChargePointInfo
import com.elnovia.icsp.callback.MyCallback
import com.elnovia.icsp.utils.CommUtil

class SelectPortDialog : CommDialog() {

    internal var type: Int = 0
    lateinit var iv_close: ImageView
    lateinit var asrcpListAdapter: SelectReadyChargerPortListAdapter
    internal var myCallback: MyCallback? = null
    lateinit var lv_chargerportlists: ListView
    lateinit var wsci: ChargePointInfo

    override val lId: Int
        get() = R.layout.activity_selectreadychargerport_dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // newInstance writes the type with putInt, and it is read back here in its boxed
            // Serializable form.
            type = arguments!!.getSerializable("type") as Int
        }
        // The entry is taken from the MyApp map and removed right away, so a caller must store the
        // ChargePointInfo under "chargerinfo" before every showing. It is kept in the arguments, so
        // a dialog the system recreates still has it.
        wsci = (arguments!!.getSerializable("chargerinfo") ?: MyApp.instance.getMap("chargerinfo")) as ChargePointInfo
        arguments!!.putSerializable("chargerinfo", wsci)
        MyApp.instance.removeMap("chargerinfo")
    }

    fun setMyCallback(myCallback: MyCallback) {
        this.myCallback = myCallback
    }

    override fun myClick(v: View) {
        when (v.id) {
            R.id.iv_close -> dismiss()
        }
    }

    override fun initV() {
        asrcpListAdapter = SelectReadyChargerPortListAdapter(activity, wsci.chargingpile)
        lv_chargerportlists = getV(R.id.lv_chargerportlists) as ListView
        iv_close = getV(R.id.iv_close) as ImageView
        lv_chargerportlists.adapter = asrcpListAdapter
        lv_chargerportlists.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The row position indexes the same chargingpile list the adapter was built from,
                // so tapping row 2 returns the third port's chargeinterfaceno, passed with 123 as
                // the result code.
                myCallback?.getRsl(wsci.chargingpile!![position].chargeinterfaceno, 123)
                dismiss()
            }
        }
    }

    override fun onResume() {
        val lp = dialog.window!!.attributes
        // Integer arithmetic keeps the width whole: on a 1080-pixel-wide screen it becomes 1080 *
        // 3 / 4 = 810 pixels.
        lp.width = CommUtil.getScreenWidth() * 3 / 4
        dialog.window!!.attributes = lp
        super.onResume()
    }

    override fun setClickLsn() {
        iv_close.setOnClickListener(this)
    }

    companion object {

        fun newInstance(type: Int): SelectPortDialog {
            val fragment = SelectPortDialog()
            val args = Bundle()
            args.putInt("type", type)
            fragment.arguments = args
            return fragment
        }
    }
}
