/*
 * Shows an order's description and collects a review for it: a score from the selectable children
 * of ln_comment, server-loaded labels picked in a flow view, and remarks of up to 300 characters
 * with a live counter. initV requests the labels, and the submit menu item sends score, labels and
 * text through OrderManager. Every reply comes back through onSuccess, onError or onFail, told
 * apart by MyConstant codes. onError retries each request up to three times, using countC for the
 * labels and counts for the submission. labelId holds the selected label ids as a comma-separated
 * string, built in the label callback and read on submit.
 */
package com.elnovia.icsp.order

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.CriticLabel
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.manager.OrderManager
import com.elnovia.icsp.ui.MyFlowView
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.ToastUtils

/**
 * 订单点评
 * 订单号,订单信息,时间
 * 左侧返回，右侧提交
 * 请输入点评意见(300) 300-长度
 */
class FragmentOrderCritic : MyBaseFragment() {
    /**
     * Set only from arguments in onCreate; the submit and retry paths dereference it with !!.
     */
    private var orderno:String? = null
    //订单信息描述
    private var adr:String? = null
    internal lateinit var time:String

    /**
     * Retry counter for the label request; reset on success, on fail, and after the third retry.
     */
    private var countC:Int = 0
    /**
     * Retry counter for the review submission, reset in the same three cases as countC.
     */
    private var counts:Int = 0

    /**
     * Adds 2 for each selected ln_comment child, with a minimum of 2. For example, three selected
     * children give 6, and none gives 2.
     */
    private var score = 0
    /**
     * Created in initV, so the submit menu and the retries in onError only work after initV has
     * run.
     */
    internal lateinit var om: OrderManager

    companion object {

        /**
         *
         * 充电点评
         */
        fun newInstance(orderno:String, adr:String?,  time:String?): FragmentOrderCritic {
            val fragment = FragmentOrderCritic()
            val args = Bundle()
            args.putSerializable("orderno", orderno)
            args.putSerializable("appointment_time", time)
            args.putSerializable("adr",adr)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true)
        if (arguments != null) {
            orderno = arguments!!.getSerializable("orderno") as String
            time = arguments!!.getSerializable("appointment_time") as String
            adr = arguments!!.getSerializable("adr") as String
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clears the items already in the menu, so that only the inflated item, renamed to the
        // submit label, is shown.
        menu?.clear()
        inflater?.inflate(R.menu.right_tx, menu)
        val menuItem = menu?.findItem(R.id.menu_private)
        menuItem?.title = getString(R.string.subm)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when (item?.itemId) {
            //右侧 提交
            R.id.menu_private -> {
                // score is a field, so it must be reset here or repeated presses would add up.
                score = 0
                // count is the child count cached in setClickLsn.
                for (i in 0 until count) {
                    if (view!!.findViewById<LinearLayout>(R.id.ln_comment).getChildAt(i).isSelected) {
                        score += 2
                    }
                }
                if (score == 0){
                    score = 2
                }
                // Submission needs at least one label selected in the flow view; the early return
                // skips the request and the dialog.
                if(CommUtil.isNull(labelId)){
                    ToastUtils.toast("亲，请您评分")
                    return super.onOptionsItemSelected(item)
                }
                // The dialog stays up until a callback cancels it.
                dialog.show()
                om.subCritic(orderno!!, labelId, (score).toString() + "", view!!.findViewById<EditText>(R.id.et_critic).getText().toString())
            }
            //其他按钮 隐藏键盘
            2131296844 -> {
                CommUtil.hideKeyboard(mActivity as Activity)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    inner class EditChangedListener : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        /**
         * Reads the EditText itself rather than s. For example, 42 typed characters show "258".
         */
        override fun afterTextChanged(s: Editable) {
            val textCount = view!!.findViewById<EditText>(R.id.et_critic).text.length
            view!!.findViewById<TextView>(R.id.tv_critic).text = (300 - textCount).toString()
        }
    }

    override fun initV() {
        //订单描述
        view!!.findViewById<TextView>(R.id.tv_order_info).text = Html.fromHtml(adr + "<br>" + time + "完成充电")
        view!!.findViewById<EditText>(R.id.et_critic).addTextChangedListener(EditChangedListener())
        // Keeps the user from dismissing the dialog while a request is pending.
        dialog.setCancelable(false)
        om = OrderManager(this)
        dialog.show()
        om.getCriticLabel()
    }

    override fun setPageName(): String? {
        return getString(R.string.critic_page)
    }

    override fun layoutId(): Int {
        return R.layout.fragment_order_critic
    }

    override fun setClickLsn() {
        // Caches the child count used by submit and setSelected. This must run before either of
        // them.
        count = view!!.findViewById<LinearLayout>(R.id.ln_comment).childCount
        (0 until count).forEach {
            view!!.findViewById<LinearLayout>(R.id.ln_comment).getChildAt(it).setOnClickListener(this)
        }
        // Clicks on the scroll view reach myClick, match no case and change nothing.
        view!!.findViewById<ScrollView>(R.id.sv_critic).setOnClickListener(this)
    }

    override fun setTitle() {
        mActivity.findViewById<TextView>(R.id.tv_o_my).text = getString(R.string.charge_critic)
    }

    private var commmentLst: MutableList<CriticLabel>? = ArrayList()
    private var labelId = ""
    private var count = 0

    /**
     * The local count shadows the field. Tapping an unselected ib3 gives 3, so children 0 to 2 get
     * selected. Tapping a selected ib3 gives 2, so children 0 and 1 stay selected.
     */
    override fun myClick(v: View) {
        var count = -1

        when (v.id) {
            R.id.ib1 -> if (v.isSelected) {
                count = 0
                v.isSelected = false
            } else {
                count = 1
                v.isSelected = true
            }

            R.id.ib2 -> if (v.isSelected) {
                count = 1
                v.isSelected = false
            } else {
                count = 2
                v.isSelected = true
            }

            R.id.ib3 -> if (v.isSelected) {
                count = 2
                v.isSelected = false
            } else {
                count = 3
                v.isSelected = true
            }

            R.id.ib4 -> if (v.isSelected) {
                count = 3
                v.isSelected = false
            } else {
                count = 4
                v.isSelected = true
            }

            R.id.ib5 -> if (v.isSelected) {
                count = 4
                v.isSelected = false
            } else {
                count = 5
                v.isSelected = true
            }
        }

        // -1 means the clicked view was none of ib1 to ib5.
        if (count != -1) {
            setSelected(count)
        }

    }

    /**
     * Selects the children whose index is below count and clears the rest, so the selection always
     * forms a prefix.
     */
    private fun setSelected(count: Int) {
        (0 until this.count).forEach {
            view!!.findViewById<LinearLayout>(R.id.ln_comment).getChildAt(it).isSelected = it < count
        }

    }

    /**
     * The dialog is cancelled first and is not shown again during retries.
     */
    override fun onError(code: Int) {
        dialog.cancel()
        if(code == MyConstant.CRITICLABEL){
            //重新获取数据
            if(countC < 3){
                countC ++
                om.getCriticLabel()
            }else{
                dialog.cancel()
                countC = 0
            }
        }else if(code == MyConstant.SUBCRITIC){
            if(counts < 3){
                counts ++
                om.subCritic(orderno!!, labelId, score.toString() + "", view!!.findViewById<EditText>(R.id.et_critic).getText().toString())
            }else{
                dialog.cancel()
                counts = 0
            }
        }
    }
    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        dialog.cancel()
        when(code){
            MyConstant.CRITICLABEL ->{
                countC = 0
                commmentLst!!.clear()
                // Replaces the list with the response payload through an unchecked cast.
                commmentLst = rslBe!!.t as MutableList<CriticLabel>
                if (commmentLst!=null) {
                    view!!.findViewById<MyFlowView>(R.id.mfv_list).setFlowLayout(commmentLst, object : MyFlowView.OnItemClickListener {
                        override fun onItemClick(btn: Button, lid: Int) {
                            if (btn.isSelected) {
                                btn.isSelected = false
                                btn.setTextColor(Color.BLACK)
                                btn.setBackgroundResource(R.drawable.border_four_white)
                                //从逗号分隔的标签中移除该标签
                                labelId = labelId.split(",").filter { it != "" + lid }.joinToString(",")

                            } else {
                                btn.isSelected = true
                                btn.setTextColor(Color.BLUE)
                                btn.setBackgroundResource(R.drawable.border_four_blue)
                                // The first pick sets the id without a leading comma, and later
                                // picks are appended after a comma.
                                labelId = if (CommUtil.isNull(labelId)) "$lid" else "$labelId,$lid"
                            }
                        }
                    })
                };
            }
            MyConstant.SUBCRITIC ->{
                counts = 0
                if (rslBe!=null) {
                    ToastUtils.toast(rslBe.rslmsg);
                }
                // Closes this page after the review has been submitted successfully.
                mActivity.removeFrag()
            }
        }

    }

    /**
     * Resets both counters, so a later error on either request gets a fresh set of three retries.
     */
    override fun onFail(s: String?, code: Int) {
        dialog.cancel();
        ToastUtils.toast(s);
        countC = 0
        counts = 0
    }
}
