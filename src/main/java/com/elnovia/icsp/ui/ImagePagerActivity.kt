/*
 * Shows a full-screen, swipeable pager of remote pictures whose relative paths arrive in the
 * starting intent. onCreate reads the extras and makes sure the shared ImageLoader is initialised.
 * It then builds one DisplayImageOptions for every page and attaches ImageAdapter and a page
 * listener that keeps the indicator in step with the pager. ImageAdapter inflates a page per
 * picture when the pager asks for it and hands the download to ImageLoader, switching the page's
 * spinner from the loader callbacks. The images list is assigned once, before the adapter is
 * attached, and is read by both the adapter and updateIndicator.
 */
package com.elnovia.icsp.ui

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyConstant
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

/**
 * Full-screen viewer of a site's pictures. Extras: "images" (ArrayList<String> of picture paths
 * relative to MyConstant.Http_SERVICE_IP), "position" (page shown first) and "sitename" (title).
 * The indicator reads "n/total"; tapping a picture closes the viewer.
 */
class ImagePagerActivity : Activity() {

    private lateinit var images: ArrayList<String>
    private lateinit var tvIndicator: TextView
    private lateinit var options: DisplayImageOptions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_image_pager)

        // A missing "images" extra gives an empty list, so the pager has no pages and the
        // indicator reads "0/0" instead of failing.
        images = intent.getStringArrayListExtra("images") ?: ArrayList()
        val start = intent.getIntExtra("position", 0)
        findViewById<TextView>(R.id.tv_imagepager_title).text = intent.getStringExtra("sitename") ?: ""
        tvIndicator = findViewById(R.id.tv_imagepager_indicator)

        // The site page normally configures the loader first; this covers a direct start.
        if (!ImageLoader.getInstance().isInited) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(applicationContext))
        }
        // These options are shared by all pages. An empty or failed URI shows the site_pic
        // placeholder, and resetViewBeforeLoading clears a reused ImageView before its new load.
        // RGB_565 stores 2 bytes per pixel instead of 4, halving bitmap memory for large photos.
        options = DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.site_pic)
            .showImageOnFail(R.drawable.site_pic)
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .build()

        val pager = findViewById<ViewPager>(R.id.vp_imagepager)
        pager.adapter = ImageAdapter()
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                updateIndicator(position)
            }
        })
        // Clamps the requested start into range: with 5 pictures, position 7 becomes 4 and -2
        // becomes 0; with no pictures it stays 0.
        val first = if (images.isEmpty()) 0 else Math.max(0, Math.min(start, images.size - 1))
        pager.currentItem = first
        // ViewPager raises no page-selected event when the requested page is already current
        // (position 0 on a fresh pager), so the indicator is set here directly.
        updateIndicator(first)
    }

    private fun updateIndicator(position: Int) {
        // e.g. the second of five pictures reads "2/5".
        tvIndicator.text = if (images.isEmpty()) "0/0" else "${position + 1}/${images.size}"
    }

    /**
     * Inner class so it can read images and layoutInflater and call finish on the activity.
     */
    private inner class ImageAdapter : PagerAdapter() {

        override fun getCount(): Int = images.size

        /**
         * instantiateItem returns the page view itself as the key, so an identity check is enough.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Inflated without attaching, because the adapter must add the page to the container
            // itself before returning it.
            val page = layoutInflater.inflate(R.layout.activity_imagepager_item, container, false)
            val imageView = page.findViewById<ImageView>(R.id.image)
            val spinner = page.findViewById<ProgressBar>(R.id.loading)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            imageView.setOnClickListener { finish() }
            // The relative path is appended to the base address as is, with no separator added
            // between them.
            ImageLoader.getInstance().displayImage(MyConstant.Http_SERVICE_IP + images[position], imageView, options,
                object : SimpleImageLoadingListener() {
                    override fun onLoadingStarted(imageUri: String?, view: View?) {
                        spinner.visibility = View.VISIBLE
                    }

                    override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                        spinner.visibility = View.GONE
                    }

                    override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                        spinner.visibility = View.GONE
                    }
                })
            container.addView(page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The cast holds because instantiateItem always returns the inflated page view.
            container.removeView(`object` as View)
        }
    }
}
