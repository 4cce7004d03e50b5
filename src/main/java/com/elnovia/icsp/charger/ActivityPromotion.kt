/*
 * Shows the user's coupons in a swipeable pager. onCreate builds the views and calls
 * getUserCoupon, which asks OrderManager for the coupons. The activity passes itself to
 * OrderManager and gets the answer in onSuccess, tagged with GETUSERPROMOTION. Each request
 * restarts a one-second timer whose finish sends the request again, so requests repeat every
 * second until onSuccess or onDestroy cancels the timer. onSuccess parses the content into
 * UserPromotion objects and hands them to a single-page adapter.
 */
package com.elnovia.icsp.charger

import android.app.ProgressDialog
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.elnovia.icsp.R
import com.elnovia.icsp.base.BaseActivity
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.beans.UserPromotion
import com.elnovia.icsp.manager.OrderManager
import com.elnovia.icsp.utils.LogCatUtil
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler

class ActivityPromotion : BaseActivity(), RslHandler {

    /**
     * Set to the fragment most recently created by MyPagerAdapter.getItem.
     */
    private var promotionFragment: FragmentPromotion? = null
    private lateinit var om: OrderManager
    private lateinit var progressDialog: ProgressDialog
    // Retries the coupon request if no result arrived within a second
    private val countDownTimer = object : CountDownTimer(1 * 1000, 1 * 1000) {

        override fun onTick(l: Long) {}

        override fun onFinish() {
            getUserCoupon()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotion)
        initV()
        getUserCoupon()
    }


    private fun initV() {
        // initV must run before getUserCoupon, because om and progressDialog are lateinit and are
        // used there.
        om = OrderManager(this)
        (findViewById(R.id.tv_title) as TextView).text = "优惠券"
        (findViewById(R.id.llayout_gotoback) as LinearLayout).setOnClickListener { finish() }
        progressDialog = ProgressDialog(this).apply {
            setTitle("正在获取优惠券信息...")
            setMessage("请稍候...")
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
            setCancelable(true)
        }
    }

    private fun getUserCoupon() {
        progressDialog.show()
        // Cancelling first makes start count a full second from this call, rather than leaving an
        // earlier countdown running.
        countDownTimer.cancel()
        countDownTimer.start()
        om.getPromotionUser(null)
    }

    /**
     * Errors and failures are ignored, so the timer keeps sending the request again every second.
     */
    override fun onError(code: Int) {}

    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        if (code == MyConstant.GETUSERPROMOTION) {
            LogCatUtil.e("rslBe", rslBe.toString())
            try {
                // A null parse result becomes an empty list, which gives one page titled 未使用 with
                // no count.
                val pList = JSON.parseArray(rslBe?.content, UserPromotion::class.java) ?: ArrayList<UserPromotion>()
                (findViewById(R.id.pager_promotion) as ViewPager?)!!.apply {
                    adapter = MyPagerAdapter(supportFragmentManager, pList)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                ToastUtils.toast("优惠券信息获取失败")
            } finally {
                // This also runs when parsing fails, so any GETUSERPROMOTION reply stops the
                // retries and the spinner.
                countDownTimer.cancel()
                progressDialog.cancel()
            }
        }

    }

    override fun onFail(s: String?, code: Int) {}

    override fun logout() {}

    inner class MyPagerAdapter(fm: FragmentManager, promotions: List<UserPromotion>) : FragmentPagerAdapter(fm) {

        private var pList = promotions
        private val titles: Array<String>

        init {
            // The text never holds a comma, so split yields one title and one page; three coupons
            // give 未使用(3), none gives 未使用.
            titles = ("未使用" + if (pList.isEmpty()) {
                ""
            } else {
                "(" + pList.size.toString() + ")"
            }).split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

        override fun getCount(): Int {
            return titles.size
        }

        /**
         * Each call builds a new FragmentPromotion over the whole list and stores it in
         * promotionFragment.
         */
        override fun getItem(position: Int): Fragment? {
            promotionFragment = FragmentPromotion(pList)
            return promotionFragment
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops onFinish from calling getUserCoupon, and so from showing the
        // dialog, after the activity is destroyed.
        progressDialog.dismiss()
        countDownTimer.cancel()
    }
}
