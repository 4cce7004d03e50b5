/*
 * Collects free-text feedback, shows how many characters remain and submits the text through
 * CommManager. initV attaches the text watcher, wires the submit button to myClick and creates the
 * manager with this fragment as its RslHandler. myClick sends the trimmed text, and a FEEDBACK
 * success clears the field and closes the page. A failure only shows the returned message.
 */
package com.elnovia.icsp.setting

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.manager.CommManager
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler

class FragmentFeedback : MyBaseFragment(), RslHandler {


    override fun onError(code: Int) {
        when (code) {
            MyConstant.FEEDBACK -> {

            }
        }
    }

    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        when (code) {
            MyConstant.FEEDBACK -> {
                ToastUtils.toast("你的宝贵意见我们已收到，谢谢你对我们的支持！")
                val et = view!!.findViewById<EditText>(R.id.et_feedback)
                // The field is emptied before removeFrag closes the page.
                et.setText("")
                mActivity.removeFrag()
            }

        }
    }

    override fun onFail(s: String?, code: Int) {
        ToastUtils.toast(s)

    }

    /**
     * Set only in initV; myClick relies on it, so a click before initV would throw.
     */
    lateinit var comm: CommManager

    override fun initV() {
        view!!.findViewById<EditText>(R.id.et_feedback).addTextChangedListener(EditChangedListener())
        val btn = view!!.findViewById<Button>(R.id.btn_feedback_submit)
        // The button listener is attached here, which is why setClickLsn is left empty.
        btn.setOnClickListener(this)
        comm = CommManager(this)
    }

    override fun layoutId(): Int {
        return R.layout.fragment_feedback
    }

    override fun setClickLsn() {

    }

    override fun setTitle() {
        mActivity.findViewById<TextView>(R.id.tv_o_my).text = "意见反馈"
    }

    override fun myClick(v: View) {
        when (v.id) {
            R.id.btn_feedback_submit -> {
                val tx = view!!.findViewById<EditText>(R.id.et_feedback).text.toString()
                // Trimming drops leading and trailing characters up to and including space, so
                // input made only of spaces or line breaks counts as empty and shows the reminder
                // toast instead.
                if (tx.trim { it <= ' ' }.length>0){
                    // The text is read from the field again and trimmed the same way as tx.
                    comm.submitFeedback(view!!.findViewById<EditText>(R.id.et_feedback).text.toString().trim { it <= ' ' })
                }else{
                    ToastUtils.toast("你还没留下宝贵的意见")
                }

            }

        }
    }

    override fun setPageName(): String {
        return getString(R.string.feedback_page)
    }

    companion object {

        fun newInstance(): FragmentFeedback {
            return FragmentFeedback()
        }
    }

    inner class EditChangedListener : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable) {
            // 显示剩余可输入字数
            val txc = view!!.findViewById<EditText>(R.id.et_feedback).text.length
            val ti = view!!.findViewById<TextView>(R.id.tv_feedback_inputnumber)
            // Shows 300 minus the current length; for example, 120 typed characters shows 180.
            ti.text = (300 - txc).toString()
        }

    }
}
