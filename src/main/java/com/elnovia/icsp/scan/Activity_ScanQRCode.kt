/*
 * Runs the checks that follow a QR code scan as a chain of asynchronous requests whose responses
 * come back through the RslHandler callbacks, each keyed by a request code. scanqrcode starts the
 * chain with an unpaid-order check. No unpaid order leads to a charging-state check. Active
 * charging leads to a charger-info fetch that opens the charging screen, while no charging leads
 * to getUserGuadan, whose list is matched against the user's booking to either block with a toast,
 * show the change-charger dialog, or open the screen for the code. Retry counters, arrays and
 * mybespeakinfo are shared across callbacks, and results go back through ScanQRCodeListener when
 * the context implements it.
 */
package com.elnovia.icsp.scan

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alibaba.fastjson.JSON
import com.elnovia.icsp.MedienActivity
import com.elnovia.icsp.base.BaseActivity
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.ChargePointInfo
import com.elnovia.icsp.beans.MyBespeakInfo
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.manager.AppoinmentManager
import com.elnovia.icsp.manager.CheckChargingInfoManager
import com.elnovia.icsp.manager.OrderManager
import com.elnovia.icsp.order.FragmentOrderSettlement
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * context starts every activity and, when type is 111, is cast to BaseActivity to swap fragments.
 * A non-null mybespeakinfo skips the booking request, and qrcode is cleared after it is handed to
 * the "to" = 18 screen.
 */
class Activity_ScanQRCode(private val context: Context, private var qrcode: String, private var mybespeakinfo: MyBespeakInfo?) : RslHandler {

    /**
     * Consecutive-error counters for the ORDERNO, CHARING and CHARGERINFO codes. Each is reset to
     * 0 on a success for its step, and onFail resets all three.
     */
    internal var ocount: Int = 0
    internal var ccount: Int = 0
    internal var cicount: Int = 0
    /**
     * Shared by the ORDERNO and CHARGERINFO branches. It is assigned before each use, so the
     * lateinit is never read unset there.
     */
    internal lateinit var intent: Intent
    private var noticeDialog: Dialog? = null
    private val builder: AlertDialog.Builder
    /**
     * Stays null until scanqrcode runs, and every om!! in the callbacks depends on that call
     * having come first.
     */
    private var om: OrderManager? = null
    private val apm: AppoinmentManager
    private var ccif: CheckChargingInfoManager
    /**
     * Set by scanqrcode. With 111, the screens are swapped as fragments in the host BaseActivity;
     * with any other value, MedienActivity is started.
     */
    var type = 999
    /**
     * Holds the getUserGuadan list between getUserBespeakOrder and the later GETAPPOINMENTLIST
     * response that reads it.
     */
    internal var arrays: JSONArray? = null

    // Each request is retried at most three times
    override fun onError(code: Int) {
        if (code == MyConstant.CHARING) {
            if (ccount < 3) {
                ccif.checkChargingInfo()
                ccount++
            }
        } else if (code == MyConstant.ORDERNO) {
            if (ocount < 3) {
                om!!.checkNoPayOrder()
                ocount++
            }
        } else if (code == MyConstant.CHARGERINFO) {
            if (cicount < 3) {
                ccif.getChargerInfo(CommUtil.getUserSetting(MyConstant.SP_CHARGINGINFO_CHARGERNUM))
                cicount++
            }
        }
    }

    /**
     * Each branch either issues the next request of the chain, or ends it by navigating or calling
     * SendResult.
     */
    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        if (code == MyConstant.CHARING) {
            ccount = 0
            val sp_chargernumber = CommUtil.getUserSetting(MyConstant.SP_CHARGINGINFO_CHARGERNUM)
            ccif.getChargerInfo(sp_chargernumber)
        } else if (code == MyConstant.NOCHARING) {
            ccount = 0
            om!!.getUserGuadan()
        } else if (code == MyConstant.ORDERNO) {
            ocount = 0
            ToastUtils.toast("存在未支付订单，请先支付订单！")

            // The unpaid order number from content is passed to the settlement fragment as the
            // "orderno" extra. Only the activity path reports "nopay" to the listener.
            if (type == 111) {
                (context as BaseActivity).replFrag(FragmentOrderSettlement.newInstance(rslBe!!.content, "isAll"));
            } else {
                    intent = Intent()
                    intent.putExtra("orderno", rslBe!!.content)
                    intent.putExtra("type", "3")
                    intent.setClass(context, MedienActivity::class.java)
                    intent.putExtra("to", 14)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    context.startActivity(intent)
                    SendResult("nopay");
                }
        } else if (code == MyConstant.NOORDERNO) {
            ocount = 0
            ccif.checkChargingInfo()
        } else if (code == MyConstant.GETGUADAN) {
            // content must be a JSON object. A missing or null "list", or content that fails to
            // parse, skips the booking check and goes straight to the scan or charger screen.
            try {
                val content = rslBe!!.content
                val json = JSONObject(content)
                if (!json.isNull("list")) {
                    val jsonArray = json.getJSONArray("list")
                    if (jsonArray.length() > 0) {
                        // For example, a list of 3 or more entries blocks with "moreorder". A list
                        // of 1 or 2 entries goes on to the booking check, and an empty list is
                        // passed on as null.
                        if (jsonArray.length() >= 3) {
                            ToastUtils.toast("存在3条异常订单，请联系客服人员解决！")
                            SendResult("moreorder")
                        } else {
                            if (mybespeakinfo == null) {
                                getUserBespeakOrder(jsonArray)
                            } else {
                                isHasBespeakInfo(jsonArray)
                            }
                        }
                    } else {
                        if (mybespeakinfo == null) {
                            getUserBespeakOrder(null)
                        } else {
                            isHasBespeakInfo(null)
                        }
                    }
                } else {
                    if (type == 111) {
                        if (CommUtil.isCameraCanUse())
                            (context as BaseActivity).replFrag(FragmentScan.newInstance(""));
                        else {
                            (context as BaseActivity).replFrag(FragmentInpuNum.newInstance("", 1));
                        }
                    } else {
                        val intent = Intent()
                        intent.putExtra("qrcode", qrcode)
                        intent.putExtra("to", 18)
                        intent.setClass(context, MedienActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        context.startActivity(intent)
                        qrcode = ""
                    }
                }
            } catch (e: JSONException) {
                if (type == 111) {
                    if (CommUtil.isCameraCanUse())
                        (context as BaseActivity).replFrag(FragmentScan.newInstance(""));
                    else {
                        (context as BaseActivity).replFrag(FragmentInpuNum.newInstance("", 1));
                    }
                } else {
                    val intent = Intent()
                    intent.putExtra("qrcode", qrcode)
                    intent.putExtra("to", 18)
                    intent.setClass(context, MedienActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    context.startActivity(intent)
                    qrcode = ""
                }
            }

        } else if (code == MyConstant.CHARGERINFO) {
            cicount = 0
            // A null parse result reports an empty result and opens nothing.
            val wsci = JSON.parseObject(rslBe!!.content, ChargePointInfo::class.java)
            if (wsci != null) {
                intent = Intent()
                intent.setClass(context, MedienActivity::class.java)
                val bundle = Bundle()
                bundle.putBoolean("ischarging", true)
                bundle.putInt("to", 22)
                // The ChargePointInfo is passed to the next screen through the app-wide map under
                // "chargerinfo", not as an Intent extra.
                MyApp.getInstance()
                    .addMap("chargerinfo", wsci)
                intent.putExtras(bundle)
                context.startActivity(intent)
            } else {
                SendResult("")
            }
        } else if (code == MyConstant.GETAPPOINMENTLIST) {
            // This is the reply to getUserBespeakOrder. It replaces mybespeakinfo, and a null
            // parse result falls through to the scan or charger screen.
            mybespeakinfo = JSON.parseObject(rslBe!!.content, MyBespeakInfo::class.java)
            if (mybespeakinfo != null) {
                // A booking with status "1" and a non-empty qrCode stops the chain with "noscan".
                // The early return also skips the final SendResult("").
                if ("1" == mybespeakinfo!!.status) {
                    if ("" != mybespeakinfo!!.qrCode) {
                        ToastUtils.toast("请先到管理员处扫码进场后，再启动充电!")
                        SendResult("noscan")
                        return
                    }
                }
                // Any entry in arrays whose chargepointserialnumber equals the booking's serial
                // ignoring case counts as a match. For example, "AB12" matches "ab12". A
                // JSONException leaves the flag as it was.
                var iscurrentorder = false
                try {
                    if (arrays != null) {
                        (0 until arrays!!.length())
                            .map { arrays!!.getJSONObject(it) }
                            .filter {
                                mybespeakinfo!!.getChargepointserialnumber()!!.equals(
                                    it.getString("chargepointserialnumber"),
                                    ignoreCase = true
                                )
                            }
                            .forEach { iscurrentorder = true }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                if (iscurrentorder) {
                    ShowModifyParkinglotDialog()
                } else {
                    if (type == 111) {
                        if (CommUtil.isCameraCanUse())
                            (context as BaseActivity).replFrag(FragmentScan.newInstance(""));
                        else {
                            (context as BaseActivity).replFrag(FragmentInpuNum.newInstance("", 1));
                        }
                    } else {
                        val intent = Intent()
                        intent.putExtra("qrcode", qrcode)
                        intent.putExtra("to", 18)
                        intent.setClass(context, MedienActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        context.startActivity(intent)
                        qrcode = ""
                    }
                }
            } else {
                if (type == 111) {
                    if (CommUtil.isCameraCanUse())
                        (context as BaseActivity).replFrag(FragmentScan.newInstance(""));
                    else {
                        (context as BaseActivity).replFrag(FragmentInpuNum.newInstance("", 1));
                    }
                } else {
                    val intent = Intent()
                    intent.putExtra("qrcode", qrcode)
                    intent.putExtra("to", 18)
                    intent.setClass(context, MedienActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    context.startActivity(intent)
                    qrcode = ""
                }
            }
            // Reached on every path except the "noscan" return, including after the dialog or
            // navigation.
            SendResult("")
        }
    }

    /**
     * A hard failure never retries. It resets all counters and moves to the next step as if the
     * result were empty: no booking leads to the scan or charger screen, no list leads to the
     * booking check, and charging-state failures lead to getUserGuadan.
     */
    override fun onFail(s: String?, code: Int) {
        ccount = 0
        cicount = 0
        ocount = 0
        if (code == MyConstant.GETAPPOINMENTLIST) {
            if (type == 111) {
                if (CommUtil.isCameraCanUse())
                    (context as BaseActivity).replFrag(FragmentScan.newInstance(""));
                else {
                    (context as BaseActivity).replFrag(FragmentInpuNum.newInstance("", 1));
                }
            } else {
                val intent = Intent()
                intent.putExtra("qrcode", qrcode)
                intent.putExtra("to", 18)
                intent.setClass(context, MedienActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                context.startActivity(intent)
                qrcode = ""
            }
        } else if (code == MyConstant.GETGUADAN) {
            if (mybespeakinfo == null) {
                getUserBespeakOrder(null)
            } else {
                isHasBespeakInfo(null)
            }
        } else if (code == MyConstant.CHARING) {
            ccount = 0
            om!!.getUserGuadan()
        } else if (code == MyConstant.NOCHARING) {
            ccount = 0
            om!!.getUserGuadan()
        } else if (code == MyConstant.NOORDERNO) {
            ocount = 0
            ccif.checkChargingInfo()
        }
    }

    /**
     * Both managers report back to this object, so their responses enter the same callbacks as
     * OrderManager's.
     */
    init {
        builder = AlertDialog.Builder(context)
        apm = AppoinmentManager(this)
        ccif = CheckChargingInfoManager(this)
    }


    /**
     * Opens MedienActivity with "to" = 13 and no clear-top flag.
     */
    override fun logout() {
        val intent = Intent()
        intent.putExtra("to", 13)
        intent.setClass(context, MedienActivity::class.java)
        context.startActivity(intent)
    }

    /**
     * Resets the chain's starting point. A new OrderManager is created on every call, and its
     * unpaid-order check is the first request.
     */
    fun scanqrcode(types: Int = 999) {
        type = types
        this.om = OrderManager(this)
        om!!.checkNoPayOrder()
    }

    fun scanqrcode(flag: Boolean) {
    }

    /**
     * Stores the list for the GETAPPOINMENTLIST branch before requesting the booking of
     * CommUtil.account.
     */
    private fun getUserBespeakOrder(jsonArray: JSONArray?) {
        arrays = jsonArray
        apm.getBespeakOrder(CommUtil.account)
    }

    /**
     * Expects mybespeakinfo to be non-null. It applies the same "noscan" rule and serial matching
     * as the GETAPPOINMENTLIST branch, but with the list passed in.
     */
    private fun isHasBespeakInfo(jsonArray: JSONArray?) {
        try {
            if ("1" == mybespeakinfo!!.status) {
                if ("" != mybespeakinfo!!.qrCode) {
                    ToastUtils.toast("请先到管理员处扫码进场后，再启动充电!")
                    SendResult("noscan")
                    return
                }
            }
            var iscurrentorder = false
            if (jsonArray != null) {
                for (i in 0 until jsonArray.length()) {
                    val guadan = jsonArray.getJSONObject(i)
                    // Every entry is checked, so a match anywhere in the list sets the flag.
                    if (mybespeakinfo!!.getChargepointserialnumber()!!.equals(
                            guadan.getString("chargepointserialnumber"),
                            ignoreCase = true
                        )
                    ) {
                        iscurrentorder = true
                    }
                }
            }

            if (iscurrentorder) {
                ShowModifyParkinglotDialog()
            } else {

                // Uses the booking's charge point serial as the "qrcode" extra in place of the
                // scanned code. Unlike the other paths, qrcode is not cleared here.
                val intent = Intent()
                intent.putExtra("qrcode", mybespeakinfo!!.getChargepointserialnumber())
                intent.putExtra("to", 18)
                intent.setClass(context, MedienActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                context.startActivity(intent)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        SendResult("")
    }

    /**
     * The shared builder is set up again on every call, and noticeDialog keeps only the most
     * recently created dialog.
     */
    private fun ShowModifyParkinglotDialog() {
        builder.setTitle("充电桩已离线")
        builder.setMessage("后续操作无法进行，是否更换充电桩继续充电?")

        builder.setPositiveButton("不想更换"
        ) { dialog, which -> dialog.dismiss() }

        builder.setNegativeButton("更换充电桩"
        ) { dialog, which -> }
        noticeDialog = builder.create()
        noticeDialog!!.show()
    }

    /**
     * The host context implements this to receive "nopay", "moreorder", "noscan" or an empty
     * result.
     */
    interface ScanQRCodeListener {
        fun OnScanQRCodeResult(result: String)
    }

    /**
     * Results are dropped when the context does not implement ScanQRCodeListener.
     */
    private fun SendResult(result:String){
        if ( context is ScanQRCodeListener)
            (context as ScanQRCodeListener)?.OnScanQRCodeResult(result);
    }
}
