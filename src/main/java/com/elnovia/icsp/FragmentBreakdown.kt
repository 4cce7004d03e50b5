/*
 * Builds a fault-report screen: six checkboxes pick fault ids, an edit box takes a description
 * held to five lines, and a grid shows photos chosen from the gallery or the camera, with an add
 * tile that appears only while fewer than five photos are listed. Photos reach imageFiles through
 * onActivityResult and addImageFile, which compresses them with Luban before appending.
 * adapterImageViewGroup then rebuilds every grid tile from imageFiles, so each add or remove goes
 * through it. On submit, uploadImages joins the checked ids and wraps each file in a multipart
 * part that reports progress. It sends these with the point number and port stored by newInstance.
 * Each part's progress reaches a ProgressHandler bound to the grid tile at the same index, so tile
 * order has to match imageFiles order during an upload.
 */
package com.elnovia.icsp

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.support.annotation.RequiresApi
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.GridLayout
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.beans.HttpRslt
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.beans.User
import com.elnovia.icsp.ui.BrokenLineView
import com.elnovia.icsp.ui.RoundProgressBar
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.FileUtils
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler
import com.elnovia.icsp.webReq.SiteRepository
import com.elnovia.icsp.webReq.SiteRepositoryProvider
import com.elnovia.icsp.webReq.UploadFileRequestBody
import com.squareup.picasso.Picasso

import java.io.File
import java.util.LinkedList

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener
import top.zibin.luban.OnRenameListener

class FragmentBreakdown : MyBaseFragment(), RslHandler {
    /**
     * Labels for the picker dialog in selectFile; position 0 opens the gallery and position 1
     * opens the camera, matching the when branches there.
     */
    private val items = arrayOf("选择本地图片", "拍照上传")
    private val IMAGE_FILE_PREFFIX = "image"
    private val IMAGE_FILE_SUFFIX = "jpg"

    companion object {
        /**
         * These are held in the companion object rather than the instance, so every
         * FragmentBreakdown shares the values from the latest newInstance call. newInstance must
         * run before uploadImages reads chargepointNo, or the lateinit access throws.
         */
        private lateinit var chargepointNo: String
        private var chargePort: String? = null
        private val IMAGE_REQUEST_CODE: Int = 0
        private var CAMERA_REQUEST_CODE: Int = 1

        fun newInstance(chargepointNo: String, chargePort: String?): FragmentBreakdown {
            this.chargepointNo = chargepointNo
            this.chargePort = chargePort

            return FragmentBreakdown()
        }
    }

    /**
     * Tags set on each tile's mask layout and progress bar so ProgressHandler can find them with
     * findViewWithTag without keeping references.
     */
    val Tag_ProgressGroup = "progressGroup"
    val Tag_ProgressView = "progressView"
    /**
     * Ordered list of compressed photos; a file's position is also its tile index in the grid and
     * its progress handler index.
     */
    private val imageFiles = LinkedList<File>()
    internal var repository = SiteRepositoryProvider.provideGetAllSiteRepository()
    /**
     * Name of the pending camera photo, set by generateImageName before the camera starts and read
     * back in onActivityResult to rebuild the full path.
     */
    private var currentFileName: String = ""

    override fun initV() {
        // Keyboard and checkbox setup sit inside the try so that a failure there still lets the
        // image grid below be built.
        try {
            initGlobalLayoutEvent()
            initCheckBoxEvent()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        adapterImageViewGroup()
    }

    private fun initCheckBoxEvent() {
        // Each fault checkbox is paired with the BrokenLineView of the same number, so checking
        // one recolours both.
        requireView().findViewById<CheckBox>(R.id.ck_item_1).setOnCheckedChangeListener(
            MyOnCheckedChangeListener(requireView().findViewById<BrokenLineView>(R.id.blv_item_1))
        )
        requireView().findViewById<CheckBox>(R.id.ck_item_2).setOnCheckedChangeListener(
            MyOnCheckedChangeListener(requireView().findViewById<BrokenLineView>(R.id.blv_item_2))
        )
        requireView().findViewById<CheckBox>(R.id.ck_item_3).setOnCheckedChangeListener(
            MyOnCheckedChangeListener(requireView().findViewById<BrokenLineView>(R.id.blv_item_3))
        )
        requireView().findViewById<CheckBox>(R.id.ck_item_4).setOnCheckedChangeListener(
            MyOnCheckedChangeListener(requireView().findViewById<BrokenLineView>(R.id.blv_item_4))
        )
        requireView().findViewById<CheckBox>(R.id.ck_item_5).setOnCheckedChangeListener(
            MyOnCheckedChangeListener(requireView().findViewById<BrokenLineView>(R.id.blv_item_5))
        )
        requireView().findViewById<CheckBox>(R.id.ck_item_6).setOnCheckedChangeListener(
            MyOnCheckedChangeListener(requireView().findViewById<BrokenLineView>(R.id.blv_item_6))
        )
    }

    private inner class MyOnCheckedChangeListener(private var brokenLineView: BrokenLineView) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(v: CompoundButton, checked: Boolean) {
            // Checked items take the primary colour and unchecked ones the disabled colour,
            // applied to the checkbox text and its line view alike.
            val color: Int = resources.getColor(if (checked) R.color.btn_primary else R.color.btn_disabled)
            v.setTextColor(color)
            brokenLineView.setColor(color)
        }

    }

    override fun setPageName(): String? {
        return getString(R.string.page_breakdown)
    }

    override fun setTitle() {
        // Shows the host activity's shared app bar, sets the title text, and makes the toolbar's
        // back arrow remove this fragment.
        mActivity.findViewById<AppBarLayout>(R.id.app_bar).visibility = View.VISIBLE
        mActivity.findViewById<TextView>(R.id.tv_o_my).visibility = View.VISIBLE
        mActivity.findViewById<TextView>(R.id.tv_o_my).text = getString(R.string.page_breakdown)
        mActivity.findViewById<Toolbar>(R.id.tb_title).setNavigationOnClickListener { mActivity.removeFrag(true) }
    }

    override fun layoutId(): Int {
        return R.layout.fragment_breakdown
    }

    override fun myClick(v: View) {
        when (v.id) {
            R.id.btn_breakdown_submit -> {
                // The keyboard is hidden before the upload starts so the keyboard layout listener
                // drops the extra bottom padding.
                CommUtil.hideKeyboard(mActivity)
                uploadImages()
            }
        }
    }

    private fun uploadImages() {
        val faultinfo = requireView().findViewById<EditText>(R.id.et_breakdown_content).getText().toString()
        // Submit is disabled at once so a second tap cannot start a duplicate upload; toastError
        // or a non-200 reply turns it back on.
        requireView().findViewById<Button>(R.id.btn_breakdown_submit).setEnabled(false)
        var faultid = ""
        // Fault ids are appended in checkbox order, each followed by a comma.
        if (requireView().findViewById<CheckBox>(R.id.ck_item_1).isChecked) {
            faultid += "1,"
        }
        if (requireView().findViewById<CheckBox>(R.id.ck_item_2).isChecked) {
            faultid += "2,"
        }
        if (requireView().findViewById<CheckBox>(R.id.ck_item_3).isChecked) {
            faultid += "3,"
        }
        if (requireView().findViewById<CheckBox>(R.id.ck_item_4).isChecked) {
            faultid += "4,"
        }
        if (requireView().findViewById<CheckBox>(R.id.ck_item_5).isChecked) {
            faultid += "5,"
        }
        if (requireView().findViewById<CheckBox>(R.id.ck_item_6).isChecked) {
            faultid += "6,"
        }
        // Drops the trailing comma; for example boxes 1 and 3 give "1,3," and then "1,3". With
        // nothing checked faultid stays empty and is sent as is.
        if (faultid != "") {
            faultid = faultid.substring(0, faultid.length - 1)
        }

        val parts = ArrayList<MultipartBody.Part>(imageFiles.size)
        var index: Int = 0
        for (file: File in imageFiles) {
            if (index >= requireView().findViewById<GridLayout>(R.id.layout_imageGroup).childCount) return

            // index ties each part to the grid tile at the same position, where ProgressHandler
            // draws that file's progress.
            val listener = FileUploadProgressListener(index)
            val mRequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
            // The plain file body is wrapped together with the tile's listener so the bytes
            // written for this part are reported as they go out.
            val fileRequestBody = UploadFileRequestBody(mRequestBody, listener)
            // Every photo goes under the same form field name, cdzpic, keeping the file's own
            // name.
            val part = MultipartBody.Part.createFormData("cdzpic", file.name, fileRequestBody)
            parts.add(part)
            index++
        }

        val siteObserver = repository.commitCdzError(chargepointNo, chargePort, faultid, faultinfo, parts)
        // The request is run through CommUtil.compose() before subscribing, and the result arrives
        // in one of the three handlers below.
        siteObserver.compose(CommUtil.compose()).subscribe(object : HttpRslt<User>("orderno", User::class.java, 1) {
            override fun handleSucess(rslBean: RslBean<User>) {
                // An empty rsl counts as a failed upload.
                if (TextUtils.isEmpty(rslBean.rsl)) {
                    toastError()
                } else {
                    try {
                        // rsl is parsed twice: the first parse must give a String holding JSON,
                        // which is then parsed as an object. If the first result is not a String,
                        // the cast throws and the catch below shows the error toast.
                        val o = JSON.parse(rslBean.rsl)
                        val obj = JSON.parseObject(o as String)
                        val resultmsg = obj.getString("resultmsg")
                        if (TextUtils.isEmpty(resultmsg)) {
                            toastError()
                        } else {
                            // Submit is turned back on for any reply that carries a message, and
                            // is disabled again only when respCode is 200.
                            requireView().findViewById<Button>(R.id.btn_breakdown_submit).setEnabled(true)
                            val respCode = obj.getInteger("respCode")
                            // Only respCode 200 counts as success. It shows a dialog that cannot
                            // be cancelled, and its button closes this fragment. Any other code
                            // just toasts the server message.
                            if (respCode!=null && respCode == 200) {
                                requireView().findViewById<Button>(R.id.btn_breakdown_submit).setEnabled(false)
                                val builder = AlertDialog.Builder(mActivity)
                                builder.setTitle("反馈结果")
                                builder.setMessage(resultmsg)
                                builder.setCancelable(false)
                                builder.setPositiveButton("好的", object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                        dialog.dismiss()
                                        mActivity.removeFrag(true)
                                    }

                                })
                                builder.create().show()
                            } else {
                                ToastUtils.toast(resultmsg)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        toastError()
                    }
                }
            }

            override fun handleError(err: String?) {
                toastError()
            }

            override fun handleLogout() {
                toastError()
            }
        })
    }

    /**
     * Shared failure path for upload errors and logout: shows a retry message and re-enables
     * submit so the user can send again.
     */
    fun toastError() {
        ToastUtils.toast("上传文件出错，请重新上传!")
        requireView().findViewById<Button>(R.id.btn_breakdown_submit).setEnabled(true)
    }

    /**
     * One listener per uploaded file. Its handler is bound to the looper of the thread that builds
     * it, which is the thread running uploadImages, so progress updates run there and not on the
     * upload thread.
     */
    private inner class FileUploadProgressListener(index: Int) : UploadFileRequestBody.ProgressListener {
        val handler: ProgressHandler

        init {
            val looper = Looper.myLooper()
            handler = ProgressHandler(this@FragmentBreakdown, index, looper)
        }

        override fun onProgress(hasWrittenLen: Long, totalLen: Long, hasFinish: Boolean) {
            // Converts bytes written into a percentage, for example 512 of 2048 bytes gives 25.0.
            // The Float is boxed into msg.obj with what 0, the only code ProgressHandler acts on.
            val progress = (hasWrittenLen.toFloat()) / (totalLen.toFloat()) * 100
            val msg: Message = Message.obtain()
            msg.what = 0
            msg.obj = progress
            handler.sendMessage(msg)
        }

    }

    private fun getDCIMPath(): String {
        // Camera photos are saved in an icsp folder under the public DCIM directory;
        // onActivityResult uses the same path to find the shot.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath + "/icsp"
    }

    private fun generateImageName(): String {
        // Builds a name like image_<millis>.jpg and stores it in currentFileName, since the camera
        // result intent is not used to find the file.
        currentFileName = "${IMAGE_FILE_PREFFIX}_${System.currentTimeMillis()}.$IMAGE_FILE_SUFFIX"
        return currentFileName;
    }

    private fun selectFile() {
        AlertDialog.Builder(mActivity)
            .setTitle("选择上传的图片")
            .setItems(items
            ) { dialog, which ->
                when (which) {
                    // Gallery branch: any image type via ACTION_GET_CONTENT, answered in
                    // onActivityResult under IMAGE_REQUEST_CODE.
                    0 -> {//本地图片
                        val intentFromGallery = Intent()
                        intentFromGallery.setType("image/*") // 设置文件类型
                        intentFromGallery.action = Intent.ACTION_GET_CONTENT
                        startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE)
                    }
                    // Camera branch: when external storage is mounted, the target folder and an
                    // empty file are created first, and a URI for that file is passed as
                    // EXTRA_OUTPUT so the camera writes the full photo there. When storage is not
                    // mounted, the camera starts with no output, and the later path check in
                    // addImageFile shows the missing-image toast.
                    1 -> { //相机拍摄照片
                        val intentFromCapture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        // 判断存储卡是否可以用，可用进行存储
                        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                            // 拼接文件的保存路径
                            val path: String = getDCIMPath()
                            val fileName = generateImageName()

                            val dir = File(path)
                            if (!dir.exists())
                                dir.mkdirs()

                            val file = File(path, fileName)
                            if (!file.exists()) file.createNewFile()

                            val context = requireContext();
                            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getFileUri(context, intentFromCapture, file))
                        }
                        startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE)
                    }

                }
            }
            .setNegativeButton("取消", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    this@FragmentBreakdown.dialog.dismiss()
                }

            })
            .show()
    }

    private fun addImageFile(path: String) {
        // Paths from the gallery resolver or camera path may point at nothing, for example after a
        // cancelled capture, so existence is checked before compressing.
        val file = File(path)
        if (!file.exists()) {
            ToastUtils.toast("图片不存在，请重新选择一张图片！")
            return
        }

        // Luban compresses the file in the background, and the rename listener keeps the original
        // file name for the compressed copy. Only onSuccess adds the result to imageFiles and
        // redraws the grid; on failure the list is left unchanged.
        Luban.with(context)
            .load(file)
            .setRenameListener(object : OnRenameListener {
                override fun rename(it: String): String {
                    return file.name
                }

            })
            .setCompressListener(object : OnCompressListener {
                override fun onSuccess(file: File) {
                    imageFiles.add(file)
                    adapterImageViewGroup()
                }

                override fun onError(e: Throwable?) {
                    ToastUtils.toast("图片压缩失败，请重试！")
                }

                override fun onStart() {
                }

            })
            .launch()

    }

    /**
     * Clears the grid and rebuilds one tile per entry in imageFiles, then adds the add tile if
     * there is room. Tiles are recreated on every call, so the close buttons' captured indexes
     * always match the current list.
     */
    private fun adapterImageViewGroup() {
        requireView().findViewById<GridLayout>(R.id.layout_imageGroup).removeAllViews()

        val winWidth = resources.displayMetrics.widthPixels
        val margin = resources.getDimensionPixelSize(R.dimen.d_10)
        val column = 5
        // Tile side for five columns with a margin to the right of each tile. For example a 1080
        // px wide screen and a 30 px margin give (1080 - 30) / 5 - 30 = 180 px.
        val whImage = (winWidth - margin) / (column) - margin
        var i = 0
        while (i < imageFiles.size) {
            // Files deleted since they were added are dropped here. i is not advanced after a
            // removeAt, so the next file, which has moved into slot i, is checked next.
            if (!imageFiles.get(i).exists()) {
                ToastUtils.toast("文件不存在，请重新拍照或选择图片!")
                imageFiles.removeAt(i)
                continue
            }

            val layout = createImageLayout(whImage, i, column, margin)

            val iv = ImageView(context)
            val ivParams = RelativeLayout.LayoutParams(whImage, whImage)
            iv.layoutParams = ivParams
            Picasso.get()
                .load(imageFiles.get(i))
                .fit()
                .centerCrop()
                .into(iv)
            layout.addView(iv)

            // Small close mark pinned to the tile's top right corner; its click handler is set
            // further down once the tile index is known.
            val btnClose = TextView(context)
            val btnParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            btnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            btnClose.layoutParams = btnParams
            btnClose.setText("✕")

            val paddingLeft = CommUtil.dip2px(5f)
            val paddingRight = CommUtil.dip2px(3f)
            val paddingBottom = CommUtil.dip2px(5f)
            btnClose.setPadding(paddingLeft, 0, paddingRight, paddingBottom)
            btnClose.setTextSize(8f)
            btnClose.setTextColor(0xFFFFFFFF.toInt())
            btnClose.setBackgroundResource(R.drawable.btn_breakdown_img_close)
            layout.addView(btnClose)

            // Full-tile mask holding the progress ring. It stays hidden until ProgressHandler
            // receives the first progress message. It is clickable, so while visible it takes taps
            // that would otherwise reach the views under it.
            val progressGroup = LinearLayout(mContext)
            // The ring is three fifths of the tile side, for example 108 px for a 180 px tile.
            val wh = whImage * 3 / 5

            val pgGroupParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            progressGroup.tag = (Tag_ProgressGroup)
            progressGroup.visibility = View.GONE
            progressGroup.isClickable = true
            progressGroup.gravity = Gravity.CENTER
            progressGroup.setBackgroundColor(resources.getColor(R.color.mask_bg))
            progressGroup.layoutParams = pgGroupParams

            val progress = RoundProgressBar(mContext)
            val pgParams = LinearLayout.LayoutParams(wh, wh)
            progress.tag = (Tag_ProgressView)
            progress.layoutParams = pgParams
            progressGroup.addView(progress)
            layout.addView(progressGroup)

            // Copies the loop index so each close button removes its own file. A removal redraws
            // the grid right away, which renumbers the remaining tiles.
            val index = i
            btnClose.setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View) {
                    try {
                        imageFiles.removeAt(index)
                        adapterImageViewGroup()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

            })

            requireView().findViewById<GridLayout>(R.id.layout_imageGroup).addView(layout)
            i++
        }

        // After the loop i equals the number of photos shown. Fewer than five adds a camera tile
        // in the next slot; for example with 3 photos it lands in column 3 of row 0. With five
        // photos the add tile is not shown.
        if (i < 5) {
            val btnUploadLayout = createImageLayout(whImage, i, column, margin)

            val ivUpload = ImageView(context)
            ivUpload.setImageResource(R.drawable.img_camera)
            // The camera icon is four sevenths of the tile side, centred, for example 102 px in a
            // 180 px tile.
            val whImg = whImage * 4 / 7
            val params = RelativeLayout.LayoutParams(whImg, whImg)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            ivUpload.layoutParams = params
            btnUploadLayout.addView(ivUpload)

            btnUploadLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View) {
                    selectFile()
                }

            })
            requireView().findViewById<GridLayout>(R.id.layout_imageGroup).addView(btnUploadLayout)
        }
    }

    private fun createImageLayout(wh: Int, i: Int, column: Int, margin: Int): RelativeLayout {
        // Maps a linear index to grid cells: column is i % column and row is i / column, so index
        // 7 with 5 columns sits at row 1, column 2.
        val columnSpec = GridLayout.spec(i % column)
        val rowSpec = GridLayout.spec(i / column)
        val layoutParams = GridLayout.LayoutParams(rowSpec, columnSpec)
        // Only right and bottom margins are set, which the tile-size formula in
        // adapterImageViewGroup accounts for.
        layoutParams.setMargins(0, 0, margin, margin)
        layoutParams.width = (wh)
        layoutParams.height = (wh)
        val layout = RelativeLayout(mContext)
        layout.layoutParams = layoutParams
        layout.setBackgroundResource(R.drawable.bg_breakdown_img)
        return layout
    }

    override fun setClickLsn() {
        requireView().findViewById<EditText>(R.id.et_breakdown_content).addTextChangedListener(EditChangedListener())
        requireView().findViewById<Button>(R.id.btn_breakdown_submit).setOnClickListener(this)
    }

    private fun initGlobalLayoutEvent() {
        // The listener is registered on the activity's decor view, which outlives this fragment's
        // view, so onDestroyView must remove it again.
        mActivity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    private val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val decorView = mActivity.window.decorView;
            val r = Rect();
            // The visible frame shrinks when the soft keyboard opens, and its bottom edge is used
            // to measure the keyboard.
            decorView.getWindowVisibleDisplayFrame(r);//获取当前窗口可视区域大小

            val screenHeight = decorView.context.resources.displayMetrics.heightPixels
            // Keyboard height is whatever lies between the visible frame's bottom and the screen
            // height, and is zero when the keyboard is closed. For example 1920 - 1100 gives 820
            // px.
            val softKeyboardHeight = screenHeight - r.bottom;


            if (requireView().findViewById<LinearLayout>(R.id.lv_breakdown_root) != null) {
                if (softKeyboardHeight != 0) {
                    // Padding is changed only when the height differs, which stops the padding
                    // change from triggering the same work again on each layout pass.
                    if (requireView().findViewById<LinearLayout>(R.id.lv_breakdown_root).getPaddingBottom() != softKeyboardHeight) {
                        requireView().findViewById<LinearLayout>(R.id.lv_breakdown_root).setPadding(0, 0, 0, softKeyboardHeight)
                        // Scroll target: the scroll view's height minus the keyboard, minus the
                        // content block, minus 30 px of slack. The scroll happens only when the
                        // result is positive and is delayed 50 ms so it runs after the relayout
                        // caused by the new padding.
                        val scTop = requireView().findViewById<ScrollView>(R.id.sv_breakdown_root).getMeasuredHeight() - softKeyboardHeight - requireView().findViewById<LinearLayout>(R.id.ll_breakdown_content).getMeasuredHeight() - 30
                        if (scTop > 0) {
                            requireView().findViewById<ScrollView>(R.id.sv_breakdown_root).postDelayed(object : Runnable {
                                override fun run() {
                                    requireView().findViewById<ScrollView>(R.id.sv_breakdown_root).scrollTo(0, scTop)
                                }
                            }, 50)
                        }
                    }
                } else {
                    // When the keyboard closes, the bottom padding is reset to zero if it is not
                    // zero already.
                    if (requireView().findViewById<LinearLayout>(R.id.lv_breakdown_root) != null && requireView().findViewById<LinearLayout>(R.id.lv_breakdown_root).getPaddingBottom() != 0) {
                        requireView().findViewById<LinearLayout>(R.id.lv_breakdown_root).setPadding(0, 0, 0, 0)
                    }
                }
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onDestroyView() {
        super.onDestroyView()
        // Removing the listener here matters because it calls requireView, which throws once the
        // fragment's view is gone.
        mActivity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result code other than 0 (RESULT_CANCELED) is handled, so a cancelled pick or
        // capture adds nothing.
        if (resultCode != 0) {
            if (requestCode == IMAGE_REQUEST_CODE) {
                if (data != null) {
                    val uri = data.data
                    // The gallery returns a content URI, and FileUtils resolves it to a file path;
                    // a null path is ignored.
                    val picturePath = FileUtils.handleImageOnKitKat(requireContext(), uri)
                    if (picturePath != null) {
                        addImageFile(picturePath)
                    }
                }
            } else if (requestCode == CAMERA_REQUEST_CODE) {
                // The camera result does not give the file back, so the path is rebuilt from the
                // DCIM folder and currentFileName set in selectFile.
                val path = getDCIMPath()
                addImageFile("$path/$currentFileName")
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Looks up its grid tile once, when built, by the index the file had in imageFiles. The tile's
     * mask and ring are found by their tags, so the grid must not be rebuilt between building the
     * handler and getting its messages.
     */
    class ProgressHandler(private val outer: FragmentBreakdown, val index: Int, looper: Looper) : Handler(looper) {
        val layout: ViewGroup
        var maskView: ViewGroup?
        var progressView: RoundProgressBar?

        init {
            layout = outer.requireView().findViewById<GridLayout>(R.id.layout_imageGroup).getChildAt(index) as RelativeLayout
            maskView = layout.findViewWithTag(outer.Tag_ProgressGroup)
            progressView = layout.findViewWithTag(outer.Tag_ProgressView)
        }

        /**
         * Only what 0 is handled: the first message shows the mask and each message sets the ring
         * to the sent percentage. If the tile has no mask or ring, messages are ignored.
         */
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            when (msg.what) {
                0 -> {
                    if ((maskView != null) && (progressView != null)) {
                        try {
                            maskView!!.visibility = View.VISIBLE
                            val progress = msg.obj
                            if (progress != null) {
                                // msg.obj holds a boxed Float from onProgress; it is turned into a
                                // string and parsed back into a float for setProgress.
                                progressView!!.setProgress(("" + progress).toFloat())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
            }
        }
    }

    /**
     * Keeps the description box to five lines. currentText is the last text seen at four lines or
     * fewer, and the box is reset to it when a change pushes the box past five lines.
     */
    inner class EditChangedListener : TextWatcher {
        var currentText: String = ""

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Shows the live character count after each change.
            requireView().findViewById<TextView>(R.id.tv_content_length).setText("${s.length}")
        }

        override fun afterTextChanged(s: Editable?) {
            val lines = requireView().findViewById<EditText>(R.id.et_breakdown_content).getLineCount()
            // Text that wraps to six or more lines is replaced by currentText, with the cursor
            // moved to its end. Exactly five lines is kept on screen but not saved, so going past
            // five returns to the last four-line text.
            if (lines > 5) {
                requireView().findViewById<EditText>(R.id.et_breakdown_content).setText(currentText)
                requireView().findViewById<EditText>(R.id.et_breakdown_content).setSelection(currentText.length)
            } else if (lines <= 4) {
                currentText = s?.toString() ?: ""
            }
        }
    }


}
