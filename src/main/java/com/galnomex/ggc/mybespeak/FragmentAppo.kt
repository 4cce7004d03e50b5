/*
 * Shows the user's current charging reservation and lets them cancel it, open the parking-space
 * lock, pay an unpaid order or scan a QR code. The reservation comes either from the MyApp map
 * under "bespeakinfo" or from AppoinmentManager, which is built with this fragment. Replies come
 * back through onSuccess, onError and onFail, keyed by MyConstant codes. showData fills the views
 * from mybespeakinfo. A TimerTask polls getBespeakOrder every minute while the order status is
 * "3", and onDestroyView and onDestroy stop it.
 */
package com.galnomex.ggc.mybespeak

import android.app.AlertDialog
import android.app.Dialog
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.view.View

import com.alibaba.fastjson.JSON
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.MyBespeakInfo
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.manager.AppoinmentManager
import com.elnovia.icsp.order.FragmentOrderSettlement
import com.elnovia.icsp.scan.Activity_ScanQRCode
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.ToastUtils

import kotlinx.android.synthetic.main.activity_mybespeakinfo.*

import java.util.Timer
import java.util.TimerTask

class FragmentAppo : MyBaseFragment() {
    /**
     * One Timer serves the whole fragment; each initV gives it a fresh MyTimerTask, and onDestroy
     * cancels it for good.
     */
    private val timer = Timer()
    /**
     * Null until initV or a GETAPPOINMENTLIST reply fills it; most handlers assume it is set and
     * use !!.
     */
    private var mybespeakinfo: MyBespeakInfo? = null
    private var builder: AlertDialog.Builder? = null
    private var noticeDialog: Dialog? = null
    private lateinit var apm: AppoinmentManager
    private var myTimerTask: MyTimerTask? = null
    /**
     * Retry counters: count is for GETAPPOINMENTLIST, counts for APPICANCLE, countss for OPENLOCK.
     */
    private var count = 0
    private var counts = 0
    private var countss = 0


    override fun onError(code: Int) {
        when (code) {
            // Errors 1 to 3 resend and raise count to 3; error 4 finds count == 3, resets it,
            // shows the error and closes the progress dialog.
            MyConstant.GETAPPOINMENTLIST -> if (count < 3) {
                apm.getBespeakOrder(CommUtil.getAccount())
                count++
            } else {
                count = 0
                ToastUtils.toast(getString(R.string.error))
                dialog.cancel()
            }
            // Resending needs mybespeakinfo with a non-null id and orderno, as the !! calls
            // require.
            MyConstant.APPICANCLE -> if (counts < 3) {
                counts++
                apm.setCancelBespeak(CommUtil.getAccount(), mybespeakinfo!!.id!!, mybespeakinfo!!.orderno!!)
            } else {
                counts = 0
                ToastUtils.toast(getString(R.string.error))
            }
            // Resends the lock request with the same serial number and interface number as
            // openLock.
            MyConstant.OPENLOCK -> if (countss < 3) {
                countss++
                apm.setCancelLock(CommUtil.getAccount(), mybespeakinfo!!.chargepointserialnumber!!, mybespeakinfo!!.chargeinterfaceno!!)
            } else {
                countss = 0
                dialog.cancel()
                ToastUtils.toast(getString(R.string.error))
            }
            else -> {
            }
        }
    }

    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {

        when (code) {
            // Resets the retry counter; an empty parse result closes the page instead of
            // rendering.
            MyConstant.GETAPPOINMENTLIST -> {
                count = 0
                mybespeakinfo = JSON.parseObject(rslBe!!.content, MyBespeakInfo::class.java)
                when (mybespeakinfo) {
                    null -> {
                        ToastUtils.toast("预约已失效或未预约")
                        mActivity.removeFrag()
                    }
                    else -> showData()
                }
                dialog.cancel()
            }
            MyConstant.APPICANCLE -> {
                counts = 0
                ToastUtils.toast("预约订单已取消！")
                mActivity.removeFrag()
            }
            // After the lock opens, the cancel button is hidden and the lock button disabled so
            // neither can be sent again. The order is then fetched again, and showData redraws the
            // rest.
            MyConstant.OPENLOCK -> {
                countss = 0
                dialog.cancel()
                ToastUtils.toast(rslBe!!.rslmsg)
                btn_mybespeak_cancel.visibility = View.GONE
                tv_mybespeak_arrivetime.text = "开锁后，请在5分钟内插枪，该订单将失效"
                ToastUtils.toast("开锁后，请在5分钟内插枪，该订单将失效")
                btn_lock_cancel.isEnabled = false
                apm.getBespeakOrder(CommUtil.getAccount())
            }
            else -> {
            }
        }
    }

    override fun onFail(s: String?, code: Int) {
        // Any failure clears all three retry counters. Only the list and lock codes also close the
        // page.
        counts = 0
        count = 0
        countss = 0
        dialog.cancel()
        when (code) {
            MyConstant.GETAPPOINMENTLIST -> {
                ToastUtils.toast(s)
                mActivity.removeFrag()
            }
            MyConstant.OPENLOCK -> {
                ToastUtils.toast(s)
                mActivity.removeFrag()
            }
            else -> {
                ToastUtils.toast(s)
            }
        }
    }

    override fun initV() {
        // The progress dialog stays up until showData or a reply handler cancels it.
        dialog.setMessage("请稍候...")
        dialog.setCancelable(true)
        dialog.show()
        if (MyApp.getInstance().getMap("bespeakinfo") != null) {
            mybespeakinfo = MyApp.getInstance().getMap("bespeakinfo") as MyBespeakInfo
        }
        // The entry is removed whether or not it was present, so a later opening does not pick up
        // a stale reservation.
        MyApp.getInstance().removeMap("bespeakinfo")
        apm = AppoinmentManager(this)
        builder = AlertDialog.Builder(mActivity)
        if (null == mybespeakinfo) {
            apm.getBespeakOrder(CommUtil.getAccount())
        } else {
            showData()
        }
        // A TimerTask cannot be scheduled twice, so any earlier task is cancelled and a new
        // instance is made. The period is 60000 ms and the first run is immediate.
        if (null != myTimerTask) {
            myTimerTask!!.cancel()
        }
        myTimerTask = MyTimerTask()
        timer.schedule(myTimerTask, 0, 60000)
    }


    private fun showData() {
        dialog.cancel()
        tv_mybespeak_sitename.setText(mybespeakinfo!!.sitename)
        tv_mybespeak_parkinglot.setText(mybespeakinfo!!.parkinglot)
        tv_mybespeak_chargetime.setText(mybespeakinfo!!.chargeTime!!.toString() + "分钟")
        tv_mybespeak_arrivetime.setText(mybespeakinfo!!.endtime)
        // Order status "3" means unpaid here: the pay row shows, the lock button hides, and
        // polling goes on. Any other status stops polling for good.
        if ("3" == mybespeakinfo!!.orderStatus) {

            llayout_orderstatus.visibility = View.VISIBLE
            btn_lock_cancel.visibility = View.GONE
            tv_mybespeak_orderstatus.setText("未支付,请您在5分钟内付完，否则将取消该订单")
        } else {
            llayout_orderstatus.visibility = View.GONE
            btn_lock_cancel.visibility = View.VISIBLE
            btn_lock_cancel.setText("开启车位锁")
            btn_lock_cancel.isEnabled = true
            myTimerTask?.cancel()
        }
        // Only status "1" offers the cancel button.
        if ("1" != mybespeakinfo!!.status) {
            btn_mybespeak_cancel.visibility = View.GONE
        } else {
            btn_mybespeak_cancel.visibility = View.VISIBLE
        }
        when (mybespeakinfo!!.status) {
            "1" -> tv_mybespeak_status.setText("已生效，请及时到达充电地点")
            "2" -> tv_mybespeak_status.setText("已失效，请重新预约")
            "3" -> tv_mybespeak_status.setText("已取消，请重新预约")
            "4" -> {
                // This runs after the orderStatus branch, so status "4" hides the lock button even
                // when that branch showed it.
                tv_mybespeak_status.setText("已进场!")
                btn_lock_cancel.visibility = View.GONE
            }
            "5" -> tv_mybespeak_status.setText("已出场，欢迎下次预约充电")
            else -> {
            }
        }

        if ("5" == mybespeakinfo!!.APPOINTMENTTIME) {
            ToastUtils.toast("订单失效中")
        }
    }


    private fun scanQRCode() {
        // With status "1", scanning is blocked unless qrCode equals "". A null qrCode also blocks,
        // since only equality with "" is tested.
        if ("1" == mybespeakinfo!!.status) {
            if ("" != mybespeakinfo!!.qrCode) {
                ToastUtils.toast("请先到管理员处扫码进场后，再启动充电!")
                return
            }
        }
        Activity_ScanQRCode(mActivity, mybespeakinfo!!.chargepointserialnumber!!, mybespeakinfo).scanqrcode(111)
    }

    inner class MyTimerTask : TimerTask() {
        /**
         * Runs on the Timer's own thread, not the main thread.
         */
        override fun run() {
            apm.getBespeakOrder(CommUtil.getAccount())
        }
    }

    private fun cancelBespeak() {
        // The same builder is reused by openLock; each call sets the title and both buttons again
        // before create().
        builder!!.setTitle("是否取消本次预约充电？")
        builder!!.setPositiveButton("不想取消") { dialogInterface, _ -> dialogInterface.dismiss() }
        // The negative button performs the cancellation, while the positive one only dismisses.
        builder!!.setNegativeButton("取消预约") { _, _ -> apm.setCancelBespeak(CommUtil.getAccount(), mybespeakinfo!!.id!!, mybespeakinfo!!.orderno!!) }
        noticeDialog = builder!!.create()
        noticeDialog!!.show()
    }


    private fun openLock() {
        builder!!.setTitle("打开车位锁后预约单也将随即失效，请确认是否已到达现场准备充电再点击打开车位锁！")
        builder!!.setPositiveButton("取消") { dialogInterface, _ -> dialogInterface.dismiss() }
        // Confirming sends the lock request and shows the progress dialog until a reply cancels
        // it.
        builder!!.setNegativeButton("确定") { _, _ ->
            apm.setCancelLock(CommUtil.getAccount(), mybespeakinfo!!.chargepointserialnumber!!, mybespeakinfo!!.chargeinterfaceno!!)
            dialog.show()
        }
        noticeDialog = builder!!.create()
        noticeDialog!!.show()
    }

    override fun setPageName() = getString(R.string.appo_page)

    override fun layoutId() = R.layout.activity_mybespeakinfo

    override fun setClickLsn() {
        llayout_gotoback.setOnClickListener(this)
        llayout_qrcode.setOnClickListener(this)
        btn_mybespeak_cancel.setOnClickListener(this)
        btn_lock_cancel.setOnClickListener(this)
        btn_orderpay.setOnClickListener(this)
    }

    override fun myClick(v: View) {
        var frag: Fragment?
        when (v.id) {
            R.id.llayout_gotoback -> mActivity.removeFrag()
            R.id.llayout_qrcode -> if (CommUtil.isNetConn()) {
                scanQRCode()
            } else {
                ToastUtils.toast("网络中断，请稍后再试")
            }
            R.id.btn_mybespeak_cancel -> cancelBespeak()
            R.id.btn_lock_cancel -> openLock()
            R.id.btn_orderpay -> {
                // frag is null when orderno is null; otherwise settlement opens for that order
                // number with "isAll".
                frag = mybespeakinfo!!.orderno?.let { FragmentOrderSettlement.newInstance(it, "isAll") }
                mActivity.replFrag(frag)
            }
        }
    }

    override fun setTitle() {
        // The page hides the activity's app bar.
        mActivity.findViewById<AppBarLayout>(R.id.app_bar).visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops polling when the views go, since the task's replies update those views.
        if (null != myTimerTask) {
            myTimerTask!!.cancel()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // After cancel() this Timer cannot schedule again, so the fragment instance is not reused
        // past this point.
        timer.cancel()
    }

    companion object {
        fun newInstance(): FragmentAppo {
            return FragmentAppo()
        }
    }
}
