/*
 * Shows the current account's stored messages in a pull-to-refresh list and opens each one when
 * tapped. A refresh shows a spinner, starts a one-second timer and asks CheckChargingInfoManager
 * for system messages. The SYSMSG success, error and fail callbacks all reload the list from
 * DBManager, which cancels the timer and hides the spinner. If no callback arrives before the
 * timer ends, the request is sent again. initV must run first, because it creates the dialog,
 * adapter and manager that every refresh uses.
 */
package com.elnovia.icsp.msg

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.CountDownTimer
import android.text.Html
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.db.DBManager
import com.elnovia.icsp.manager.CheckChargingInfoManager
import com.elnovia.icsp.ui.AutoListView
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.ToastUtils

class FragmentMessage : MyBaseFragment(), View.OnClickListener {
    private var mListAdapter: MessageListAdapter? = null
    /**
     * Chooses which messages are loaded and which title is shown: 0 system messages, 1 personal
     * messages, 2 message center.
     */
    private var messagetype: Int = 0
    lateinit var progressDialog: ProgressDialog
    internal lateinit var ccif: CheckChargingInfoManager
    /**
     *  * 消息对话框
     *
     */
    internal var noticeDialog: AlertDialog? = null

    /**
     * One-shot timer used as a request timeout. onFinish calls refreshMassage, which starts it
     * again, so without a reply the request repeats about once a second until initdata or
     * onDestroy cancels it. Example: a reply arriving after 2.5 s means two resends before the
     * list loads.
     */
    private val countDownTimer = object : CountDownTimer(1000, 1000) {
        override fun onTick(l: Long) {
        }

        override fun onFinish() {
            refreshMassage()
        }
    }

    /**
     * The list is read back from the local database rather than from rslBe, and other codes are
     * ignored.
     */
    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        when (code) {
            MyConstant.SYSMSG -> {
                initdata()
            }
        }
    }

    /**
     * An error still reloads the stored messages, so the spinner and timer are cleared and
     * whatever is already saved is shown.
     */
    override fun onError(code: Int) {
        super.onError(code)
        when (code) {
            MyConstant.SYSMSG -> {
                initdata()
            }
        }
    }

    /**
     * As with onError, a failure ends the loading state by showing the stored messages.
     */
    override fun onFail(errorMsg: String?, code: Int) {
        super.onError(code)
        when (code) {
            MyConstant.SYSMSG -> {
                initdata()
            }
        }
    }

    @Override
    public override fun initV() {
        progressDialog = ProgressDialog(context)
        progressDialog.setTitle("正在获取信息...")
        progressDialog.setMessage("请稍候...")
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        // Cancelable, so the user may close the spinner with back while the request and timer keep
        // running.
        progressDialog.setCancelable(true)
        // Starts with no data; initdata fills it.
        mListAdapter = MessageListAdapter(mActivity, null)
        view.findViewById<AutoListView>(R.id.lv_messages).adapter = mListAdapter
        ccif = CheckChargingInfoManager(this)

        // The pull-down finishes as soon as the request is sent, not when data arrives; the
        // progress dialog covers the wait.
        view.findViewById<AutoListView>(R.id.lv_messages).setonRefreshListener(object : AutoListView.OnRefreshListener {
            override fun onRefresh() {
                refreshMassage()
                view.findViewById<AutoListView>(R.id.lv_messages).onRefreshComplete()
            }
        })
        view.findViewById<AutoListView>(R.id.lv_messages).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val listView = parent as ListView
                val msg = listView.getItemAtPosition(position) as UserMessage
                // Every tapped message is marked read, including types that have no action.
                DBManager.SetMessageReaded(msg.messageid, CommUtil.getAccount())
                // Types 0 and 1 need a non-null title and content because of the !! checks. Type 3
                // opens another screen instead of a dialog, and any other type is only marked
                // read.
                when (msg.messagetype) {
                    0 -> {
                        showPopupWindow(msg.messagetitle!!, msg.messagecontent!!)
                    }
                    1 -> {
                        showPopupWindow(msg.messagetitle!!, msg.messagecontent!!)
                    }
                    3 -> {
                        mActivity.intent2w(14)
                    }
                }
            }
        }
        // Same mapping as setTitle; a value outside 0 to 2 leaves the title unchanged.
        when (messagetype) {
            0 -> {
                mActivity.findViewById<TextView>(R.id.tv_o_my).text = "系统消息"
            }
            1 -> {
                mActivity.findViewById<TextView>(R.id.tv_o_my).text = "个人消息"
            }
            2 -> {
                mActivity.findViewById<TextView>(R.id.tv_o_my).text = "消息中心"
            }
        }
        view.findViewById<Button>(R.id.btn_refresh).setOnClickListener {
            ToastUtils.toast("正在刷新...", "load")
            refreshMassage()
        }
        // Loads once as soon as the view is set up.
        refreshMassage()
    }

    private fun refreshMassage() {
        progressDialog.show()//启用进度条
        // 超时后重新刷新
        countDownTimer.start()
        // Only types 0 and 2 send a request, and both ask for system messages; type 1 sends
        // nothing.
        when (messagetype) {
            0 -> {
                ccif.checkSysMessage()
            }
            2 -> {
                ccif.checkSysMessage()
            }
        }
    }

    override fun setPageName(): String? {
        return getString(R.string.msg_center_page)
    }

    override fun layoutId(): Int {
        return R.layout.activity_message
    }

    @Override
    override fun myClick(v: View) {
    }

    override fun setClickLsn() {
    }

    override fun setTitle() {
        when (messagetype) {
            0 -> {
                mActivity.findViewById<TextView>(R.id.tv_o_my).text = "系统消息"
            }
            1 -> {
                mActivity.findViewById<TextView>(R.id.tv_o_my).text = "个人消息"
            }
            2 -> {
                mActivity.findViewById<TextView>(R.id.tv_o_my).text = "消息中心"
            }
        }
    }

    /**
     * * 显示消息对话框
     *
     */
    @SuppressLint("SetTextI18n")
    private fun showPopupWindow(title: String, content: String) {
        // A new dialog is built on each call, and noticeDialog keeps only the latest one.
        val builder = AlertDialog.Builder(mActivity)
        val updateDialog = layoutInflater.inflate(R.layout.activity_system_msg_dialog, null) as LinearLayout
        builder.setView(updateDialog)
        noticeDialog = builder.create()
        noticeDialog?.show()
        // Touching outside does not close the dialog, but back or the close icon do.
        noticeDialog?.setCanceledOnTouchOutside(false)
        noticeDialog?.setCancelable(true)
        val tv_title = updateDialog.findViewById<TextView>(R.id.tv_msg_title)
        val tv_content = updateDialog.findViewById<TextView>(R.id.tv_msg_content)
        val iv_close = updateDialog.findViewById<ImageView>(R.id.iv_close)
        iv_close.setOnClickListener {
            noticeDialog!!.cancel()
        }
        tv_title?.text = title
        val htmlContent = Html.fromHtml(content)//设置显示HTML
        tv_content?.text = htmlContent

    }

    /**
     * Reads the stored messages for the current account and type. An empty result swaps the list
     * for the no-message layout. Cancelling the timer here is what ends the timeout retry loop.
     */
    private fun initdata() {
        val messages = DBManager.getMessages(CommUtil.getAccount(), messagetype)
        if (messages.count() > 0) {
            view.findViewById<LinearLayout>(R.id.llayout_messages).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.llayout_nomessage).visibility = View.GONE
        } else {
            view.findViewById<LinearLayout>(R.id.llayout_messages).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.llayout_nomessage).visibility = View.VISIBLE
        }
        mListAdapter!!.updateListData(messages)
        countDownTimer.cancel()
        progressDialog.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops a pending onFinish from refreshing a destroyed fragment.
        countDownTimer.cancel()
        progressDialog.dismiss()
    }

    companion object {
        /**
         * The returned fragment keeps messagetype at 0.
         */
        fun newInstance(): FragmentMessage {
            val fragment = FragmentMessage()
            return fragment
        }
    }
}
