/*
 * Abstract support fragment that holds a progress dialog, reports page start and end to analytics,
 * and routes clicks and request results to subclasses. Subclasses supply the layout, page name,
 * title, view setup and click handling. The lifecycle callbacks call these in order: initV on
 * every start, then setClickLsn and setTitle on every resume. The host must be a BaseActivity, and
 * the shared DisposableManager is disposed both when the fragment stops and when its view is
 * destroyed.
 */
package com.elnovia.icsp.base

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.jiguang.analytics.android.api.JAnalyticsInterface

import com.elnovia.icsp.R
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.dialog.MyProgressDialog
import com.elnovia.icsp.manager.DisposableManager
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.webReq.RslHandler

abstract class MyBaseFragment : Fragment(), View.OnClickListener, RslHandler {

    lateinit var mContext: Context
    lateinit var mActivity: BaseActivity
    @JvmName("mActivity") fun getMActivity() = mActivity
    protected lateinit var dialog: MyProgressDialog

    /**
     * Mirrors the last value passed to setUserVisibleHint and is never read in this class.
     */
    var isV2Usr = false

    lateinit var viewA:View

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // mContext is already set here because onAttach runs before onCreateView. A null inflater
        // throws through the !!.
        viewA = inflater?.inflate(layoutId(), container, false)!!

        dialog = MyProgressDialog(mContext)
        val string = getString(R.string.dialog_show_msg);
        dialog.setMessage(string)
        dialog.setCancelable(true)
        return viewA
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // This is one of three places that send page events. Here they follow show and hide, while
        // setUserVisibleHint and onResume/onPause cover hint changes and resume/pause.
        if (hidden) {
            JAnalyticsInterface.onPageEnd(mContext, setPageName());
        } else {
            try {
                JAnalyticsInterface.onPageStart(mContext, setPageName());
                CommUtil.hideKeyboard(mActivity)
                setTitle()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        this.mContext = context!!
        // Throws ClassCastException if the host activity is not a BaseActivity.
        this.mActivity = mContext as BaseActivity
    }

    override fun onDestroyView() {
        dialog.cancel()
        DisposableManager.getInstance().dispose()
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onStart() {
        // initV runs before super.onStart and again on every restart, so setup in subclasses must
        // tolerate repeated calls.
        initV()
        super.onStart()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        isV2Usr = isVisibleToUser
        // Hint changes before resume send nothing, and onResume sends the start event later if the
        // page is visible then.
        if (isResumed())
            if (isVisibleToUser) {
                JAnalyticsInterface.onPageStart(mContext, setPageName());
            } else {
                JAnalyticsInterface.onPageEnd(mContext, setPageName());
            }
    }

    override fun onResume() {
        super.onResume()
        try {
            setClickLsn()
            if (!isHidden)
                if (userVisibleHint)
                    JAnalyticsInterface.onPageStart(mContext, setPageName());
            setTitle()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        if (!isHidden)
            if (userVisibleHint)
                JAnalyticsInterface.onPageEnd(mContext, setPageName());
    }

    abstract fun layoutId():Int

    abstract fun initV()

    abstract fun setClickLsn()

    abstract fun setTitle()

    abstract fun setPageName():String?

    fun setLsn(v:View) {
        v.setOnClickListener(this)
    }

    /**
     * The fragment's root view; throws when there is none yet (support Fragment 28 has no requireView).
     */
    fun requireView(): View {
        return view ?: throw IllegalStateException("Fragment $this has no view (called before onCreateView or after onDestroyView)")
    }

    /**
     * Finds a view by id in the fragment's root view.
     */
    fun <T : View> getFView(id: Int): T {
        // Valid only between onCreateView and onDestroyView, since requireView throws outside that
        // span.
        return requireView().findViewById<T>(id)
    }

    abstract fun myClick(v: View)

    override fun onClick(v: View?) {
        if (v != null) {
            // Null views are dropped, so myClick always receives a non-null view.
            myClick(v)
        }
    }

    /**
     * The request callbacks do nothing by default, so subclasses override the ones they need.
     */
    override fun onError(code: Int) {
    }

    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
    }

    override fun onFail(s: String?, code: Int) {
    }

    override fun logout() {
        mActivity.intent2w(13)
    }

    override fun onStop() {
        super.onStop()
        // Disposes whatever DisposableManager holds, here as well as in onDestroyView, so stopping
        // the fragment also ends that work.
        DisposableManager.getInstance().dispose()
    }
}
