/*
 * Shows a contact-support page whose single button dials the service number. setTitle makes the
 * app bar visible and sets its title. setClickLsn routes the button's clicks to myClick, which
 * reads the phone_service string and passes it to NewUtils.callPhone together with the activity.
 */
package com.elnovia.icsp.setting

import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.utils.NewUtils
import com.elnovia.icsp.webReq.RslHandler

class FragmentContactService : MyBaseFragment(), RslHandler {

    override fun layoutId(): Int {
        return R.layout.fragment_contact_service
    }

    override fun setPageName(): String? {
        return "联系客服"
    }

    override fun logout() {
        mActivity.intent2w(13)
    }

    override fun initV() {

    }

    override fun setTitle() {
        mActivity.findViewById<AppBarLayout>(R.id.app_bar).visibility = View.VISIBLE
        mActivity.findViewById<TextView>(R.id.tv_o_my).text = "联系客服"
    }

    override fun setClickLsn() {
        view!!.findViewById<LinearLayout>(R.id.btn_contact_service).setOnClickListener(this)
    }

    override fun myClick(v: View) {
        when (v.id) {
            R.id.btn_contact_service -> {
                val tel = resources.getString(R.string.phone_service)
                NewUtils.callPhone(tel, mActivity)
            }
        }
    }

    companion object {
        fun newInstance(type: Int = 999): FragmentContactService {
            val fragment = FragmentContactService()
            val bundle = Bundle()
            // type is stored as a Serializable under the key "FragmentContactService"; calling
            // newInstance() with no argument stores 999.
            bundle.putSerializable("FragmentContactService", type)
            fragment.arguments = bundle
            return fragment
        }
    }


}
