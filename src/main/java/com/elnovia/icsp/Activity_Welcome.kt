/*
 * Runs the first-launch welcome flow as a full-screen pager of three image pages, with a row of
 * dots below that marks the current page. onCreate calls ImportDB.importDBFile(true) and then
 * wires the views. MyPagerAdapter builds one Activity_Welcome_item per drawable in imgs. The
 * page-change listener moves the highlighted dot and shows the button on the last page. The button
 * opens MainActivity and finishes this activity.
 */
package com.elnovia.icsp

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import com.elnovia.icsp.db.ImportDB
import com.elnovia.icsp.search.MainActivity

class Activity_Welcome : FragmentActivity()
{
    private var btn_gotomainactivity: Button? = null

    // 当前页的索引
    private var currentIndex: Int = 0

    private val imgs = intArrayOf(R.drawable.welcome1, R.drawable.welcome2, R.drawable.welcome3)
    /**
     * Fragment cache indexed by page; getItem fills each slot the first time that page is
     * requested and returns the same instance afterwards.
     */
    private val welcome_items = arrayOfNulls<Activity_Welcome_item>(imgs.size)

    /**
     * Filled by initDots in page order, so dots[i] is the indicator for page i.
     */
    private val dots =ArrayList<ImageView>()

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)//直接隐藏EditText获取焦点后出现的输入法
        setContentView(R.layout.activity_welcome)

        // The database import is started before any view is wired, so it runs on every launch of
        // this screen.
        val improt= ImportDB(this)
        improt.importDBFile(true)

        initView()
        initDots()
    }

    private fun initView()
    {
        try
        {
            btn_gotomainactivity = findViewById(R.id.btn_gotomainactivity)
            btn_gotomainactivity!!.setOnClickListener(object : View.OnClickListener
            {
                override fun onClick(v: View)
                {
                    val intent = Intent(this@Activity_Welcome, MainActivity::class.java)
                    startActivity(intent)
                    // Finishing here keeps the Back key from returning to the welcome pages after
                    // MainActivity opens.
                    finish()
                }

            })

            val pager = findViewById<ViewPager>(R.id.pager)

            val supportFragmentManager = getSupportFragmentManager()
            pager.adapter = MyPagerAdapter(supportFragmentManager)
            pager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener
            {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)
                {

                }

                override fun onPageSelected(position: Int)
                {
                    // The button is hidden on every page change and shown only when the last page
                    // is selected. With three images, that is position 2.
                    btn_gotomainactivity!!.visibility = View.INVISIBLE
                    if (position == imgs.size-1){
                        btn_gotomainactivity!!.visibility = View.VISIBLE
                    }
                    setCurrentDot(position)
                }

                override fun onPageScrollStateChanged(state: Int)
                {

                }

            })
        } catch (e: Exception)
        {
            e.printStackTrace()
        }

    }

    private fun initDots()
    {
        val ll = findViewById<LinearLayout>(R.id.llayout_dots)

        // The range 0..2 is fixed and matches the three entries in imgs. llayout_dots must have at
        // least three ImageView children, or the cast or lookup fails.
        for (i in 0 .. 2)
        {
            val iv = ll.getChildAt(i) as ImageView
            iv.setImageResource(R.drawable.welcome_normal)
            dots.add(iv)
        }

        currentIndex = 0
        // Page 0 starts selected, matching the pager's initial page, before any onPageSelected
        // event arrives.
        dots[currentIndex].setImageResource(R.drawable.welcome_selected)
    }

    /**
     * 设置当前的小点的位置
     */
    private fun setCurrentDot(position:Int)
    {
        // Out-of-range positions and reselecting the current page are ignored. For example, going
        // from 0 to 2 marks dot 2 selected, resets dot 0 to normal and stores 2.
        if (position < 0 || position > 2 || currentIndex == position)
        {
            return
        }
        dots[position].setImageResource(R.drawable.welcome_selected)
        dots[currentIndex].setImageResource(R.drawable.welcome_normal)

        currentIndex = position
    }

    inner class MyPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm)
    {
        override fun getCount(): Int
        {
            return imgs.size
        }

        override fun getItem(position: Int): Fragment?
        {
            if(position>imgs.size){
                return null
            }
            // Creates the fragment only once per position, passing it the drawable for that page.
            if (welcome_items[position] == null)
            {
                welcome_items[position]=Activity_Welcome_item.newInstance(imgs[position])
            }
            return welcome_items[position]
        }
    }
}
