/*
 * Shows a single welcome image. newInstance stores the drawable id in the arguments under "resid",
 * onCreate copies it into resid, and onCreateView inflates the item layout and puts that image
 * into its ImageView.
 */
package com.elnovia.icsp

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

class Activity_Welcome_item : Fragment()
{
    private var iv_webcome: ImageView? = null

    /**
     * Stays 0 when the fragment has no arguments, so setImageResource then receives 0.
     */
    private var resid: Int =0

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        if (arguments!=null){

            resid = arguments.getInt("resid")
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val inflate = inflater!!.inflate(R.layout.activity_welcome_item, container, false)

        iv_webcome = inflate.findViewById(R.id.iv_welcome)
        iv_webcome!!.setImageResource(resid)
        return inflate
    }

    companion object
    {
        fun newInstance(resid:Int): Activity_Welcome_item
        {
            val fragment = Activity_Welcome_item()

            val args = Bundle()
            args.putInt("resid",resid)
            fragment.arguments = args
            return fragment
        }
    }
}
