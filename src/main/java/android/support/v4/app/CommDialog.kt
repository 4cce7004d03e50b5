/*
 * Gives dialog fragments a shared base with no title and a transparent background. onCreateView
 * inflates the layout named by lId, then calls initV and setClickLsn; subclasses use getV to find
 * views and setLsn to register them, and every click is routed to myClick.
 */
package android.support.v4.app

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

abstract class CommDialog : DialogFragment() ,View.OnClickListener
{
    internal lateinit var viewA: View

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        viewA=inflater?.inflate(lId,container,false)!!
        initV()
        setClickLsn()
        return viewA
    }

    override fun onActivityCreated(savedInstanceState: Bundle?)
    {
        // requestFeature must run before super.onActivityCreated, which sets the dialog's content
        // view; after that, features can no longer be requested.
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)//对话框不显示标题

        super.onActivityCreated(savedInstanceState)

        //透明背景
        dialog.window.setBackgroundDrawable(ColorDrawable(0))
    }

    abstract val lId: Int
    abstract fun initV()
    abstract fun setClickLsn()
    abstract fun myClick(v: View)

    fun getV(id:Int): View
    {
        return viewA.findViewById(id)
    }

    fun setLsn(v:View)
    {
        v.setOnClickListener(this)
    }

    override fun onClick(v: View)
    {
            myClick(v)
    }

    override fun show(manager: FragmentManager?, tag: String?)
    {
        // Setting these DialogFragment fields directly relies on this class sitting in the
        // android.support.v4.app package.
        mDismissed = false
        mShownByMe = true
        val ft = manager?.beginTransaction()
        ft?.add(this, tag)
        ft?.commitAllowingStateLoss()
    }

}
