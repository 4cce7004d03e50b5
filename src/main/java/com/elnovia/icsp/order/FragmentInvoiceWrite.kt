/*
 * Collects invoice details for one order and sends them through OrderManager. newInstance packs
 * the order number and price into the arguments, onCreate reads them back, and setTitle writes the
 * price into tv_money. The two type rows switch invoiceType between "01" and "02", and updataView
 * shows the matching fields. Submit checks the fields for the current type, shows the dialog and
 * calls commitUserInvoiceInfo. The manager answers through onSuccess, onFail or onError, and each
 * of these closes the dialog first.
 */
package com.elnovia.icsp.order

import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.view.View
import android.widget.TextView

import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.manager.OrderManager
import com.elnovia.icsp.utils.LogCatUtil
import com.elnovia.icsp.utils.ToastUtils

import kotlinx.android.synthetic.main.fragment_invoice_write.*

/**
 * 填写发票
 */
class FragmentInvoiceWrite : MyBaseFragment() {
    // The manager gets this fragment as its callback target; om is non-null only after this runs,
    // and both submit and the retry in onError dereference it with !!.
    override fun initV() {
        om = OrderManager(this)
    }

    private var om: OrderManager? = null
    // Retry counter for onError; it starts at 0, allows resubmits while it is below 3, and is
    // reset to 0 after the third error.
    private var times = 0

    override fun setPageName() = "填写发票"
    override fun layoutId() = R.layout.fragment_invoice_write

    override fun myClick(v: View) {
        when (v.id) {
            R.id.ll_type1 -> {
                // "01" pairs with layout type 1, the full company form; the radio icons are
                // swapped by hand, so the two rows must always set opposite drawables.
                invoiceType = "01"
                iv_invoice_type1.setImageDrawable(context.resources.getDrawable(R.drawable.radio_select))
                iv_invoice_type2.setImageDrawable(context.resources.getDrawable(R.drawable.radio_unselect))
                updataView(1)
            }
            R.id.ll_type2 -> {
                invoiceType = "02"
                iv_invoice_type1.setImageDrawable(context.resources.getDrawable(R.drawable.radio_unselect))
                iv_invoice_type2.setImageDrawable(context.resources.getDrawable(R.drawable.radio_select))
                updataView(2)
            }

            // Each branch stops at the first empty field with its own toast, so the user sees one
            // missing item per tap.
            R.id.tv_submit -> {
                dialog.setMessage("发票提交中，请稍候...")
                // The "01" branch requires all nine values, including the taxpayer number, before
                // anything is sent.
                if (invoiceType == "01") {
                    //公司名称
                    val companyName = edt_name.text.toString().trim()
                    //公司纳税人识别号
                    val taxpayerNumber = edt_taxpayer_number.text.toString().trim()
                    //公司注册地址
                    val companyAddress = edt_company_address.text.toString().trim()
                    //公司注册电话
                    val companyPhone = edt_company_phone.text.toString().trim()
                    //公司开户银行
                    val bank = edt_bank.text.toString().trim()
                    //公司银行账号
                    val bankNumber = edt_bank_number.text.toString().trim()
                    //发票内容
                    val invoiceContent = tv_invoice_content.text.toString().trim()
                    //发票金额
                    val money = tv_money.text.toString().trim()
                    //电子邮箱
                    val email = edt_email.text.toString().trim()

                    if (companyName == "") {
                        ToastUtils.toast("公司名称为空，请填写")
                        return
                    }
                    if (taxpayerNumber == "") {
                        ToastUtils.toast("税号为空，请填写")
                        return
                    }
                    if (companyAddress == "") {
                        ToastUtils.toast("公司注册地址为空，请填写")
                        return
                    }
                    if (companyPhone == "") {
                        ToastUtils.toast("公司注册电话为空，请填写")
                        return
                    }
                    if (bank == "") {
                        ToastUtils.toast("公司开户银行为空，请填写")
                        return
                    }
                    if (bankNumber == "") {
                        ToastUtils.toast("公司银行账号为空，请填写")
                        return
                    }
                    // Content and amount sit in TextViews, not edit boxes; money comes from
                    // orderprice via setTitle, so an empty value here means the form was not
                    // filled from the arguments, hence the "初始化数据失败" wording.
                    if (invoiceContent == "") {
                        ToastUtils.toast("发票内容为空，初始化数据失败")
                        return
                    }
                    if (money == "") {
                        ToastUtils.toast("发票金额为空，初始化数据失败")
                        return
                    }
                    if (email == "") {
                        ToastUtils.toast("电子邮箱为空，请填写")
                        return
                    }

                    // The email is checked for format only after the empty check has passed.
                    if (!checkEmail(email)) {
                        ToastUtils.toast("电子邮箱格式不正确，请重新填写")
                        return
                    }

                    // In this branch an empty order number ends the click with no toast and no
                    // dialog.
                    if (orderno != "") {
                        LogCatUtil.e("companyName==", companyName)
                        LogCatUtil.e("taxpayerNumber==", taxpayerNumber)
                        LogCatUtil.e("companyAddress==", companyAddress)
                        LogCatUtil.e("companyPhone==", companyPhone)
                        LogCatUtil.e("bank==", bank)
                        LogCatUtil.e("bankNumber==", bankNumber)
                        LogCatUtil.e("invoiceContent==", invoiceContent)
                        LogCatUtil.e("money==", money)
                        LogCatUtil.e("email==", email)
                        LogCatUtil.e("orderno==", orderno)
                        dialog.show()
                        // The twelve-argument call sends name, tax number, address, phone, bank,
                        // account, content, amount and email in that order, with an empty last
                        // argument.
                        om!!.commitUserInvoiceInfo(orderno, "01", companyName, taxpayerNumber, companyAddress, companyPhone, bank, bankNumber, invoiceContent, money, email, "")
                    }

                } else if (invoiceType == "02") {
                    //发票抬头
                    val invoice_head = edt_invoice_head.text.toString().trim()
                    //公司纳税人识别号
                    val taxpayerNumber = edt_taxpayer_number.text.toString().trim()
                    //电子邮件
                    val email = edt_email.text.toString().trim()
                    //发票内容
                    val invoiceContent = tv_invoice_content.text.toString().trim()
                    //发票金额
                    val money = tv_money.text.toString().trim()

                    // These values are logged before any check runs, so empty fields are logged
                    // too.
                    LogCatUtil.e("invoice_head==", invoice_head)
                    LogCatUtil.e("taxpayerNumber==", taxpayerNumber)
                    LogCatUtil.e("email==", email)
                    LogCatUtil.e("invoiceContent==", invoiceContent)
                    LogCatUtil.e("money==", money)

                    // The "02" branch never checks taxpayerNumber, so it may be sent empty.
                    if (invoice_head == "") {
                        ToastUtils.toast("发票抬头为空,请输入")
                        return
                    }
                    if (invoiceContent == "") {
                        ToastUtils.toast("发票内容为空，初始化数据失败")
                        return
                    }
                    if (money == "") {
                        ToastUtils.toast("发票金额为空，初始化数据失败")
                        return
                    }
                    if (email == "") {
                        ToastUtils.toast("电子邮箱为空，请填写")
                        return
                    }
                    if (!checkEmail(email)) {
                        ToastUtils.toast("电子邮箱格式不正确，请重新填写")
                        return
                    }
                    // The order number is checked last, so field errors are shown before this one.
                    if (orderno == "") {
                        ToastUtils.toast("订单号为空，请重新选择订单")
                        return
                    }
                    dialog.show()
                    // The eight-argument call puts the invoice header in the company-name position
                    // and sends no address or bank fields.
                    om!!.commitUserInvoiceInfo(orderno, "02", invoice_head, taxpayerNumber, invoiceContent, money, email, "")
                }
            }
        }
    }

    // Both default to "", which is the value the order checks in myClick compare against when no
    // arguments were set.
    var orderno = ""
    var orderprice = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Both keys are written by newInstance; a bundle without one of them makes the as
            // String cast throw.
            orderno = arguments!!.getSerializable("orderNo") as String
            orderprice = arguments!!.getSerializable("orderPrice") as String
            LogCatUtil.e("=========", orderno)
        }
    }

    override fun setClickLsn() {
        ll_type1.setOnClickListener(this)
        ll_type2.setOnClickListener(this)
        tv_submit.setOnClickListener(this)
    }

    override fun setTitle() {
        mActivity!!.findViewById<AppBarLayout>(R.id.app_bar).visibility = View.VISIBLE
        mActivity!!.findViewById<TextView>(R.id.tv_o_my).visibility = View.VISIBLE
        mActivity!!.findViewById<TextView>(R.id.tv_o_my).text = "填写发票"
        // This is the only place the amount enters the form; submit reads it back from tv_money.
        tv_money.text = orderprice
    }

    // Defaults to "01", so a submit before either type row is tapped takes the company branch.
    private var invoiceType = "01"

    /**
     * type  1   显示公司信息栏
     * type  2   只显示发票抬头栏
     */
    fun updataView(type: Int) {
        // Type 1 hides the header row and shows the six company rows; type 2 does the reverse; any
        // other value changes nothing.
        when (type) {
            1 -> {
                ll_invoice_header.visibility = View.GONE
                ll_name.visibility = View.VISIBLE
                ll_address.visibility = View.VISIBLE
                ll_phone.visibility = View.VISIBLE
                ll_bank.visibility = View.VISIBLE
                ll_bank_number.visibility = View.VISIBLE
                ll_duty.visibility = View.VISIBLE
            }
            2 -> {
                ll_invoice_header.visibility = View.VISIBLE
                ll_name.visibility = View.GONE
                ll_address.visibility = View.GONE
                ll_phone.visibility = View.GONE
                ll_bank.visibility = View.GONE
                ll_bank_number.visibility = View.GONE
                ll_duty.visibility = View.GONE
            }
        }
    }

    // Only INVOICEWRITE is handled; this fragment is removed before FragmentHistoryInvoice is put
    // in its place.
    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        dialog.cancel()
        when (code) {
            MyConstant.INVOICEWRITE -> {
                ToastUtils.toast(rslBe!!.rslmsg)
                mActivity!!.removeFrag()
                mActivity!!.replFrag(FragmentHistoryInvoice(), false)
            }
        }
    }

    // For MONTHORDER the company fields are read again and resent as type "01" without showing the
    // dialog. For example, with times at 0, the first error makes it 1 and resends, the second
    // makes it 2 and resends, and the third makes it 3 and resets it to 0, so one series of errors
    // produces at most two resubmits.
    override fun onError(code: Int) {
        dialog.cancel()
        when (code) {
            MyConstant.MONTHORDER -> {
                times++
                if (times < 3) {
                    //公司名称
                    val companyName = edt_name.text.toString().trim()
                    //公司纳税人识别号
                    val taxpayerNumber = edt_taxpayer_number.text.toString().trim()
                    //公司注册地址
                    val companyAddress = edt_company_address.text.toString().trim()
                    //公司注册电话
                    val companyPhone = edt_company_phone.text.toString().trim()
                    //公司开户银行
                    val bank = edt_bank.text.toString().trim()
                    //公司银行账号
                    val bankNumber = edt_bank_number.text.toString().trim()
                    //发票内容
                    val invoiceContent = tv_invoice_content.text.toString().trim()
                    //发票金额
                    val money = tv_money.text.toString().trim()
                    //电子邮箱
                    val email = edt_email.text.toString().trim()
                    om!!.commitUserInvoiceInfo(orderno, "01", companyName, taxpayerNumber, companyAddress, companyPhone, bank, bankNumber, invoiceContent, money, email, "")
                } else {
                    dialog.cancel()
                    // Resetting here lets a later series of errors retry twice again.
                    times = 0
                }
            }
        }
    }

    // The server message is shown only for INVOICEWRITE; any other code only closes the dialog.
    override fun onFail(s: String?, code: Int) {
        dialog.cancel()
        when (code) {
            MyConstant.INVOICEWRITE -> {
                ToastUtils.toast(s)
            }
        }
    }

    fun checkEmail(email: String): Boolean {
        val regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$"
        return email.matches(regex.toRegex())
    }


    companion object {
        /**
         * Both values are stored as Serializable under "orderNo" and "orderPrice", the keys
         * onCreate reads back.
         */
        fun newInstance(orderno:String,orderPrice:String): FragmentInvoiceWrite {
            val fragment_InvoiceWrite = FragmentInvoiceWrite()
            val bundle = Bundle()
            bundle.putSerializable("orderNo", orderno)
            bundle.putSerializable("orderPrice", orderPrice)
            fragment_InvoiceWrite.arguments = bundle
            return fragment_InvoiceWrite
        }
    }
}
