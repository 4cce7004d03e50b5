/*
 * Formats charging-site, payment and refund values as display text and writes that text into
 * Android views, hiding a view when there is nothing to show. Most helpers live in the companion
 * object and keep no state of their own. The instance methods call into them, so parking prices
 * always go through setTCPrice. Login state, the account and number checks come from CommUtil.
 * Errors from font loading and dialing are caught here and not rethrown.
 */
package com.elnovia.icsp.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.elnovia.icsp.R
import com.elnovia.icsp.beans.ChargingSite

import java.util.Locale

class NewUtils {

    companion object {

        //设置iconfont
        public fun setIconFont(context: Context, textView: TextView) {
            // If the font asset fails to load, the view is hidden so icon code points do not show
            // up as stray characters in the default font.
            try {
                //1.拿到字体的设置对象  --- Typeface
                var mTypeface = Typeface.createFromAsset(context.assets, "fonts/iconfont.woff")//加载外部字体assets下的某个路径
                //2.给要修改的textVIew设置字体
                textView.setTypeface(mTypeface)
            } catch (e: Exception) {
                textView.setVisibility(View.GONE)
                e.printStackTrace()
            }
        }


        //根据手机的分辨率从 dp 的单位 转成为 px(像素)
        public fun dp2px(context: Context, dpValue: Float): Int {
            val scale: Float = context.getResources().getDisplayMetrics().density;
            // Density is pixels per dp, and adding 0.5 before truncating rounds to the nearest
            // pixel. For example, 10dp at density 2.75 gives 27.5 + 0.5 = 28.0, which becomes 28.
            return (dpValue * scale + 0.5f).toInt();
        }

        //根据手机的分辨率从 px(像素) 的单位 转成为 dp
        public fun px2dp(context: Context, pxValue: Float): Int {
            val scale = context.getResources().getDisplayMetrics().density
            // This is the same rounding in reverse: 28px at density 2.75 gives 10.18 + 0.5, which
            // becomes 10.
            return (pxValue / scale + 0.5f).toInt()
        }

        fun formatTransactionid(transactionid: String?): String {
            //取后4位
            var payAccount: String = ""
            // Keeps only the last four characters, so "ABC98765" becomes "8765". A null id or one
            // shorter than four characters yields an empty string.
            if (transactionid != null && transactionid.length >= 4) {
                payAccount = transactionid.substring(transactionid.length - 4)
            }
            return payAccount

        }

        fun formatRefundStatus(refundstatus: Int): String {
            var payAccount: String = ""
            // Codes 0, 1 and 2 map to the refunding, success and failure labels. Any other code
            // falls back to the refunding label with an ellipsis.
            payAccount = when (refundstatus) {
                0 -> "退款中"
                1 -> "退款成功"
                2 -> "退款失败"
                else -> "退款中..."
            }
            return payAccount

        }

        fun formatTdReason(tdreason: String?): String {
            var payAccount: String = ""

            var reason: String?=tdreason
            // A missing reason is treated as code "3", the full-charge auto-stop label, not as
            // "other".
            if (CommUtil.isNull(tdreason)) {
                reason="3"
            }

            // Codes are matched as exact strings, so "03" or " 3" fall through to "other". Code
            // "255" and any unknown code share that same label.
            payAccount = when (reason) {

                "1" -> "本地刷卡终止"
                "2" -> "APP中停止充电"
                "3" -> "充满自动停止"
                "4" -> "余额不足停止"
                "5" -> "充电桩故障"
                "6" -> "车辆BMS故障"
                "7" -> "按急停按钮停止"
                "8" -> "时间到自动停止"
                "9" -> "金额到自动停止"
                "10" -> "电量到自动停止"
                "255" -> "其他"
                else -> "其他"
            }
            return payAccount

        }

        /**
         * Each tag view is hidden when its text would be empty. Neither view is made visible again
         * here, so a view hidden on an earlier call stays hidden.
         */
        fun setChargingSiteTag(chargingSite: ChargingSite, tv_abbreviation: TextView, tv_useproperty: TextView) {

            if (TextUtils.isEmpty(chargingSite.abbreviation)) {
                tv_abbreviation.visibility = View.GONE
            }
            tv_abbreviation.text = chargingSite.abbreviation

            var useproperty: String = ""
            // Only "1", "2" and "3" produce a label (public, dedicated, private). Any other value
            // leaves the label empty, which hides tv_useproperty.
            when (chargingSite.useproperty) {
                "1" -> useproperty = "公用"
                "2" -> useproperty = "专用"
                "3" -> useproperty = "私人"
            }
            if (TextUtils.isEmpty(useproperty)) {
                tv_useproperty.visibility = View.GONE
            }
            tv_useproperty.text = useproperty

        }

        /**
         * Writes the parking price label into tv and returns the same string. An empty value, or
         * the word "null" in any case and with any surrounding spaces, gives the unknown-price
         * text. Numeric values get a per-hour yuan suffix, so "5" becomes "5 元/小时". Anything else
         * is shown unchanged.
         */
        fun setTCPrice(price: String?, tv: TextView): String {
            if (TextUtils.isEmpty(price)) {
                tv.text = "价格未知"
                return "价格未知"
            } else {
                var _price: String = price!!.trim().lowercase(Locale.ROOT)
                if (_price.equals("null")) {
                    tv.text = "价格未知"
                    return "价格未知"
                } else {
                    if (CommUtil.isNumeric(price) || CommUtil.isFloatNum(price)) {
                        tv.text = price + " 元/小时"
                        return price + " 元/小时"
                    }
                    tv.text = price
                    return price
                }

            }
        }

        fun toggleDeleteLine(tv_act: TextView, tv_all: TextView, promotionId: String, actFee: String, totalFee: String) {
            if (!TextUtils.isEmpty(totalFee)) {
                val serviceamount = "${totalFee} 元"
                // A promotion counts only when promotionId and actFee are both present and actFee
                // differs from totalFee. With totalFee "12" and actFee "9", tv_act shows "12 元"
                // struck through and tv_all shows "9 元".
                if (TextUtils.isEmpty(promotionId) || TextUtils.isEmpty(actFee) || actFee == totalFee) {
                    tv_act.visibility = View.GONE
                    tv_all.text = serviceamount
                } else {
                    val actServiceAmount = "${actFee} 元"
                    tv_act.visibility = View.VISIBLE
                    // Paint.setFlags replaces the whole flag set; it does not add the
                    // strike-through to the flags already there.
                    tv_act.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //设置中间横线
                    tv_act.text = serviceamount
                    tv_all.text = actServiceAmount
                }
            } else {
                // With no total, tv_act's visibility and text are left as they were.
                tv_all.text = "未知"
            }
        }

        /**
         * The avatar file is decoded before the login check. A logged-out user always gets the
         * default image. A logged-in user gets the cached PNG named after the account, or the
         * logged-in default if the file does not decode.
         */
        public fun adapterUserHeadImage(iv: ImageView, defDrawable: Int?) {
            val pathString = Environment.getExternalStorageDirectory().absolutePath + "/icsp/images"
            val bitmap = BitmapFactory.decodeFile(pathString + "/head_" + CommUtil.getAccount() + ".png")
            if (!CommUtil.isLogin()) {
                iv.setImageResource(R.drawable.head_iamge_default)
            } else if (bitmap != null) {
                iv.setImageBitmap(bitmap)
            } else if (CommUtil.isLogin()) {
                iv.setImageResource(R.drawable.head_iamge_login)
            } else {
                if (defDrawable != null) {
                    iv.setImageResource(defDrawable)
                }
            }

        }

        /**
         * ACTION_CALL needs the call-phone permission, and it is not checked here. A
         * SecurityException or a missing activity is caught below.
         */
        @SuppressLint("MissingPermission")
        fun callPhone(tel: String, context: Context) {
            try {
                //调用系统的通话界面
                var intent: Intent = Intent(Intent.ACTION_CALL);
                  var data:Uri =  Uri.parse("tel:"+tel);
                intent.setData(data);
                context.startActivity(intent);
            } catch (e: Exception) {
                e.printStackTrace();
                // On any failure the user sees a toast asking them to dial the service number by
                // hand.
                ToastUtils.toast("亲，APP没有拨打电话的权限，请手动拨打客服电话95598")

            }
        }



    }

    /**
     * 计算价格显示
     */
    fun calcuPrice(chargingSite: ChargingSite, tv_charger_price: TextView, tv_park_price: TextView) {
        // The prices are compared case-insensitively, and two nulls count as equal. Equal prices
        // show a single price and unequal ones show a "min - max" range. If any shown price is not
        // a float number, the view is made INVISIBLE, which keeps its layout space.
        if (chargingSite.mincdprice.equals(chargingSite.maxcdprice, ignoreCase = true)) {

            if (chargingSite.mincdprice != null && CommUtil.isFloatNum(chargingSite.mincdprice!!)) {
                tv_charger_price.text = "${chargingSite.mincdprice}"
                tv_charger_price.setVisibility(View.VISIBLE)
            } else {
                tv_charger_price.setVisibility(View.INVISIBLE)
            }
        } else {
            val minPrice = chargingSite.mincdprice
            val maxPrice = chargingSite.maxcdprice
            if (minPrice != null && maxPrice != null && CommUtil.isFloatNum(minPrice) && CommUtil.isFloatNum(maxPrice)) {
                tv_charger_price.text = "${chargingSite.mincdprice} - ${chargingSite.maxcdprice}"
                tv_charger_price.setVisibility(View.VISIBLE)
            } else {
                tv_charger_price.setVisibility(View.INVISIBLE)
            }
        }

        // The parking label is always filled from maxtcprice.
        NewUtils.setTCPrice(chargingSite.maxtcprice, tv_park_price)
    }

    fun isOwnerGroupDetailId(groupDetailId: String?): Boolean {
        // Only these three fixed ids return true. Null and every other id return false.
        if ("6460" == groupDetailId || "7243" == groupDetailId || "11037509" == groupDetailId) {
            return true//所属桩
        }
        return false
    }

    fun setTCPriceFun(price: String?, tv: TextView): Unit {
        // The formatted string returned by setTCPrice is discarded; only the view is updated.
        NewUtils.setTCPrice(price, tv)
    }

    fun setChargingSiteTagFun(chargingSite: ChargingSite, tv_abbreviation: TextView, tv_useproperty: TextView) {
        NewUtils.setChargingSiteTag(chargingSite, tv_abbreviation, tv_useproperty)
    }

}
