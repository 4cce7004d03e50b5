/*
 * Lets a logged-in user reserve a charging point passed in through the app-wide map by choosing a
 * gun and a reservation time option, then submitting. initV first checks for an unpaid order
 * through OrderManager. Only the NOORDERNO reply fills the charger details and asks
 * AppoinmentManager for time options and guns, and that reply fills the lists the two selection
 * dialogs read. Submitting sends the selected gun number, time text, plate and planned duration;
 * the APPOINMENTSUB reply pops this page and opens the next one. Both managers report back through
 * onSuccess, onFail and onError, dispatched by request code.
 */
package com.elnovia.icsp.charger

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.drawable.Drawable
import android.graphics.drawable.PaintDrawable
import android.os.Build
import android.support.design.widget.AppBarLayout
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.BespeakPrice
import com.elnovia.icsp.beans.ChargePointInfo
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.beans.User
import com.elnovia.icsp.beans.portlist
import com.elnovia.icsp.login.FragmentLoginPsw
import com.elnovia.icsp.manager.AppoinmentManager
import com.elnovia.icsp.manager.OrderManager
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.LogCatUtil
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler

@Suppress("DEPRECATION", "NAME_SHADOWING")
class FragmentChargeAppo : MyBaseFragment(), RslHandler {
    /**
     * Assigned in initV, so every request method depends on initV having run first.
     */
    private lateinit var apm: AppoinmentManager
    private var adapter: MyAdapter? = null
    /**
     * Reservation time options from the APPOINMENTLIST reply; the time dialog, the popup adapter
     * and the summary texts all index into it.
     */
    private var bps: List<BespeakPrice>? = null
    /**
     * Taken from the app map in initV and removed there, so it is read once per page; null makes
     * initData and getBespeakPrice do nothing.
     */
    private var chargerinfo: ChargePointInfo? = null
    private var listView: ListView? = null
    private var oManager: OrderManager? = null
    /**
     * Created once in showNumList and reused afterwards; the ln_charger_besk click dismisses it
     * when present.
     */
    private var window: PopupWindow? = null
    /**
     * Gun list from the same reply; its first entry sets the default gun.
     */
    private var pls: List<portlist>? = null
    private var user: User? = null
    /**
     * Gun number sent with the reservation; stays 0 unless the list reply has at least one gun or
     * the user picks one in the gun dialog.
     */
    var chargeinterfaceno = 0
    /**
     * Set only when a gun is picked in the gun dialog, as is chargestatus below.
     */
    var lockstatus = 0
    /**
     * Retry counters used by onError, one per request code: count for the time option list, countO
     * for the unpaid-order check.
     */
    internal var count = 0
    internal var countO = 0
    private val pwHeight = 500
    private var chargestatus = ""

    /**
     * Routes clicks from the views registered in setClickLsn.
     */
    override fun myClick(v: View) {
        when (v.id) {
            R.id.llayout_gotoback -> mActivity.removeFrag()
            R.id.llayout_chargerport -> showlistview()
            R.id.ln_charger_besk -> {
                if (window != null) {
                    window!!.dismiss()
                }
                CommUtil.hideKeyboard(mActivity)
            }
            R.id.tv_bespeaktime -> {
                showNumList1()
            }
            R.id.bt_submit -> submitBespeakOrder()
        }
    }

    /**
     * Replies arrive in the order unpaid check, then time option list, then submit, each handled
     * by its own branch.
     */
    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        // An unpaid order blocks reservation: the user is sent to page type 14 with the returned
        // content instead of the form being loaded.
        if (code == MyConstant.ORDERNO) {
            countO = 0
            ToastUtils.toast("存在未支付订单，请先支付订单！")
            mActivity.intent2w(14, "3", rslBe!!.content)
        } else if (code == MyConstant.NOORDERNO) {
            countO = 0
            // initData fills the form from chargerinfo before the network request for time options
            // and guns is made.
            initData()
            getBespeakPrice()
        } else if (code == MyConstant.APPOINMENTLIST) {
            // The reply may come after the user has left the page.
            if (view == null) return
            count = 0
            // content holds the time options and content1 the guns; both must be non-null here.
            bps = JSON.parseArray(
                    rslBe?.content!!,
                    BespeakPrice::class.java
            )
            pls = JSON.parseArray(
                    rslBe?.content1!!,
                    portlist::class.java
            )
            pls?.firstOrNull()?.let { pl ->
                chargeinterfaceno = pl.chargeinterfaceno!!.toInt()
                // A gun counts as available only when lockstatus converts to 16 and its status
                // text equals Ready; a null chargestatus becomes the text "null", so that gun is
                // labelled unavailable.
                if (pl.lockstatus!!.toInt() == 16 && "${pl.chargestatus}" == "Ready") {
                    requireView().findViewById<TextView>(R.id.tv_chargerportname).text =
                            pl.chargeinterfaceno.toString() + "号枪(可用)"
                } else {
                    requireView().findViewById<TextView>(R.id.tv_chargerportname).text =
                            pl.chargeinterfaceno.toString() + "号枪(不可用)"
                }
            }
            LogCatUtil.e("===response=", "${pls!!.size}")
            // With no time options the server message is shown, and the time fields and popup list
            // stay unset, so the time dialog later shows its load-failure toast.
            if (bps == null || bps!!.size <= 0) {
                ToastUtils.toast(rslBe!!.rslmsg)
                return
            }
            // The first option is preselected, so submitting without opening the time dialog uses
            // it.
            val bp = bps!![0]
            requireView().findViewById<TextView>(R.id.tv_bespeaktime).text = bp.appointment_time
            requireView().findViewById<TextView>(R.id.tv_bespeaktotal).text = "${bp.price!!}元"
            requireView().findViewById<TextView>(R.id.tv_tips).text =
                    "\t\t预约成功，${bp.appointment_time}分钟后预约失效，需重新预约，预约费不退，请准时到达！"
            initListView()
        } else if (code == MyConstant.APPOINMENTSUB) {
            // Null content means the submit failed; otherwise its value picks the next page.
            if (rslBe?.content == null) {
                ToastUtils.toast("预约失败，请重新预约")
                return
            }
            var type = "14"
            // Empty content opens page type 21; any other content opens type 14 and is passed
            // along, matching the toast that asks for payment.
            if ("" == rslBe.content) {
                ToastUtils.toast("预约成功！")
                type = "21"
            } else {
                ToastUtils.toast("预约成功！请支付预约费用！")
            }
            // This page is removed before the next page opens (popped, not finishing the activity when it is the only page).
            mActivity.supportFragmentManager.popBackStack()
            mActivity.intent2w(type.toInt(), "3", rslBe.content)
        }
    }

    /**
     * Resets both retry counters, so a later error starts a fresh series of retries.
     */
    override fun onFail(s: String?, code: Int) {
        count = 0
        countO = 0
        ToastUtils.toast(s)
    }

    override fun setClickLsn() {
        requireView().findViewById<LinearLayout>(R.id.llayout_gotoback).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_selectcharger).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ln_charger_besk).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_bespeaktime).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.bt_submit).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llayout_chargerport).setOnClickListener(this)
    }

    override fun setTitle() {
        // Hides the activity's shared app bar while this page is shown.
        mActivity.findViewById<AppBarLayout>(R.id.app_bar).visibility = View.GONE
    }

    override fun setPageName(): String? {
        return getString(R.string.appo_set_page)
    }

    override fun layoutId(): Int {
        return R.layout.activity_chargerbespeak
    }

    /**
     * Retries only the time option list and the unpaid-order check; other codes are ignored.
     * Example: errors seen with count at 0, 1 and 2 each resend the request and raise count to 3.
     * A fourth error resets count to 0 without resending, so one call leads to at most four
     * requests.
     */
    override fun onError(code: Int) {
        if (code == MyConstant.APPOINMENTLIST) {// 获取可用预约桩
            if (count < 3) {
                apm.getBespeakPrice(CommUtil.account, chargerinfo!!.chargepointid!!, chargerinfo!!.operatorsid!!)
                count++
            } else {
                count = 0
            }
        } else if (code == MyConstant.ORDERNO) {
            if (countO < 3) {
                oManager!!.checkNoPayOrder()
                countO++
            } else {
                countO = 0
            }
        }
    }

    override fun initV() {
        // A missing entry gives null here; an entry of another type would make the cast throw.
        chargerinfo = MyApp.instance.getMap("chargerinfo") as ChargePointInfo?
        MyApp.instance.removeMap("chargerinfo")
        user = MyApp.instance.getMap("userinfo") as User?
        requireView().findViewById<EditText>(R.id.et_platenumber).setText(CommUtil.platenumber)
        oManager = OrderManager(this)
        apm = AppoinmentManager(this)
        // Without login, the page is replaced by the password login page and no request is sent.
        if (CommUtil.isLogin) {
            oManager!!.checkNoPayOrder()
        } else {
            ToastUtils.toast("请先登录！")
            mActivity.replFrag(
                    FragmentLoginPsw.newInstance()
            )
        }
    }

    /**
     * Writes the charger's number, lot, operator and price text into the form; the charger field
     * is disabled so the preset charger cannot be changed.
     */
    private fun initData() {
        if (user != null) {
            requireView().findViewById<EditText>(R.id.et_platenumber).setText(CommUtil.platenumber)
        }
        if (chargerinfo != null) {
            requireView().findViewById<TextView>(R.id.tv_selectcharger).text =
                    chargerinfo!!.chargepointserialnumber
            requireView().findViewById<TextView>(R.id.tv_selectcharger).isEnabled = false
            requireView().findViewById<LinearLayout>(R.id.llayout_chargerinfo).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_id).text =
                    chargerinfo!!.parkinglot!! + "车位"
            requireView().findViewById<TextView>(R.id.tv_operatorname).text =
                    chargerinfo!!.operatorsname
            // Any failure while reading or converting prices, including a null field hit by !!,
            // sets the price label text to 未知.
            try {
                val sfees = CommUtil.float2String(chargerinfo!!.servicefees!!).toFloat()
                // Type 2 (any case) uses four prices. If all four are equal, for example 1.0 each,
                // one rate is shown. For 1.2, 0.8, 1.0, 1.0, the label shows the first array
                // element after CommUtil.sort, followed by 起. Other types show the single price
                // field.
                if ("2".equals(chargerinfo!!.chargingtype!!, ignoreCase = true)) {
                    val p1 = CommUtil.float2String(chargerinfo!!.price1!!).toFloat()
                    val p2 = CommUtil.float2String(chargerinfo!!.price2!!).toFloat()
                    val p3 = CommUtil.float2String(chargerinfo!!.price3!!).toFloat()
                    val p4 = CommUtil.float2String(chargerinfo!!.price4!!).toFloat()
                    if (p1 == p2 && p2 == p3 && p3 == p4) {
                        requireView().findViewById<TextView>(R.id.tv_price).text =
                                "电费：" + p1 + "元/" + resources.getString(R.string.energy_unit) + ";服务费：" + sfees + "元/" + resources.getString(
                                        R.string.energy_unit
                                )
                    } else {
                        val ps = floatArrayOf(p1, p2, p3, p4)
                        CommUtil.sort(ps)
                        requireView().findViewById<TextView>(R.id.tv_price).text =
                                "电费：" + ps[0] + "元/" + resources.getString(R.string.energy_unit) + " 起;服务费：" + sfees + "元/" + resources.getString(
                                        R.string.energy_unit
                                )
                    }
                } else {
                    requireView().findViewById<TextView>(R.id.tv_price).text =
                            "电费：" + CommUtil.float2String(chargerinfo!!.price!!).toFloat() + "元/" + resources.getString(
                                    R.string.energy_unit
                            ) + ";服务费：" + sfees + "元/" + resources.getString(R.string.energy_unit)
                }
                requireView().findViewById<TextView>(R.id.tv_price).visibility = View.VISIBLE
            } catch (e: Exception) {
                requireView().findViewById<TextView>(R.id.tv_price).text = "未知"
            }

        }
    }

    /**
     * Builds the popup list over bps; picking a row copies that option into the time, total and
     * tips texts and closes the popup, as the time dialog does.
     */
    private fun initListView() {
        listView = ListView(mContext)
        listView!!.isVerticalScrollBarEnabled = false
        adapter = this.MyAdapter()
        listView!!.adapter = adapter
        listView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, v: View, position: Int, id: Long) {
                requireView().findViewById<TextView>(R.id.tv_bespeaktime).text =
                        bps!![position].appointment_time
                requireView().findViewById<TextView>(R.id.tv_bespeaktotal).text = "${bps!![position].price!!}元"
                requireView().findViewById<TextView>(R.id.tv_tips).text =
                        "\t\t预约成功，${bps!![position].appointment_time}分钟后预约失效，需重新预约，预约费不退，请准时到达！"
                window!!.dismiss()
            }
        }
    }

    @SuppressLint("NewApi")
    private fun showNumList() {
        if (window == null) {
            window = PopupWindow(listView, 1000, 1000)//listView为要显示的View
        }
        window!!.isFocusable = true
        val dw = PaintDrawable(0x55000000)
        @Suppress("DEPRECATION")
        window!!.setBackgroundDrawable(dw as Drawable)
        if (Build.VERSION.SDK_INT < 24) {
        }
        window!!.showAsDropDown(
                requireView().findViewById<TextView>(R.id
                        .tv_bespeaktime)
        )//设置弹出效果
    }

    /**
     * Offers the time options in a dialog, each labelled with its time plus 分钟. The chosen
     * option's raw appointment_time goes into tv_bespeaktime, which submitBespeakOrder later
     * sends.
     */
    private fun showNumList1() {
        if (!bps.isNullOrEmpty()) {
            val str = Array<CharSequence>(bps!!.size) { "" }
            for (i in bps!!.indices) {
                val pl = bps!![i]
                str[i] = pl.appointment_time.toString() + "分钟"
            }
            val listDialog = AlertDialog.Builder(mContext)
            listDialog.setItems(str) { _, which ->
                requireView().findViewById<TextView>(R.id.tv_bespeaktime).text =
                        bps!![which].appointment_time
                requireView().findViewById<TextView>(R.id.tv_bespeaktotal).text = "${bps!![which].price!!}元"
                requireView().findViewById<TextView>(R.id.tv_tips).text =
                        "\t\t预约成功，${bps!![which].appointment_time}分钟后预约失效，需重新预约，预约费不退，请准时到达！"
            }
            listDialog.show()
        } else {
            ToastUtils.toast("数据初始化失败")
        }
    }

    /**
     * Lists every gun using the same availability rule as the default gun label, and stores the
     * chosen gun's lock state, status and number; unavailable guns can still be picked.
     */
    private fun showlistview() {
        if (!pls.isNullOrEmpty()) {
            val str = Array<CharSequence>(pls!!.size) { "" }
            for (i in pls!!.indices) {
                val pl = pls!![i]
                LogCatUtil.e("==", "${pl.chargeinterfaceno}")
                if (pl.lockstatus!!.toInt() == 16 && "${pl.chargestatus}" == "Ready") {
                    str[i] = pl.chargeinterfaceno.toString() + "号枪(可用)"
                } else {
                    str[i] = pl.chargeinterfaceno.toString() + "号枪(不可用)"
                }
            }
            val listDialog = AlertDialog.Builder(mContext)
            listDialog.setItems(str) { _, which ->
                val pl = pls!![which]
                lockstatus = pl.lockstatus!!.toInt()
                chargestatus = "${pl.chargestatus}"
                chargeinterfaceno = pl.chargeinterfaceno!!.toInt()
                requireView().findViewById<TextView>(R.id.tv_chargerportname).text =
                        str[which]
            }
            listDialog.show()
        } else {
            ToastUtils.toast("数据初始化失败")
        }
    }

    /**
     * 获取可用预定桩
     */
    private fun getBespeakPrice() {
        // Skipped when no charger was passed in, in which case the list reply and its lists never
        // arrive.
        if (chargerinfo != null) {
            apm!!.getBespeakPrice(CommUtil.account, chargerinfo!!.chargepointid!!, chargerinfo!!.operatorsid!!)
        }
    }

    private fun submitBespeakOrder() {
        // The planned charging time must pass CommUtil.isNumeric before anything is sent; the
        // plate is upper-cased with the default locale, and chargeinterfaceno is sent as text.
        if (CommUtil.isNumeric(requireView().findViewById<EditText>(R.id.et_chargingtime).text.toString())) {
            apm!!.submitBespeakOrder(
                    CommUtil.account,
                    chargerinfo!!.chargepointid!!,
                    requireView().findViewById<EditText>(R.id.et_platenumber).text
                            .toString().toUpperCase(),
                    requireView().findViewById<TextView>(R.id.tv_bespeaktime).text.toString(),
                    requireView().findViewById<EditText>(R.id.et_chargingtime).text.toString(),
                    chargerinfo!!.operatorsid!!, "$chargeinterfaceno"
            )

        } else {
            ToastUtils.toast("请输入正确的计划充电时长")
        }
    }

    /**
     * Adapter for the popup list; its size and items come from bps, so it must be used only after
     * bps is set.
     */
    inner class MyAdapter : BaseAdapter() {

        override fun getCount(): Int {
            return bps!!.size
        }

        override fun getItem(position: Int): Any {
            return bps!![position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Inflates activity_selectbespeakprice anew on each call and returns it without filling it
         * from the option read above.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // 获取price bean对象
            val price = bps!![position]
            LogCatUtil.e("===response=", "$bps")
            @SuppressLint("ViewHolder") val view = View.inflate(mContext, R.layout.activity_selectbespeakprice, null)
            return view
        }
    }

    companion object {

        /**
         * Creates the fragment with no arguments; its charger data comes from the app map read in
         * initV.
         */
        fun newInstance(): FragmentChargeAppo {
            return FragmentChargeAppo()
        }
    }
}
