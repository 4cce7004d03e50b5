/*
 * Shows and edits the signed-in user's profile, and hands profile reads, profile saves and
 * password changes to a LoginRegManager that reports back through the RslHandler callbacks. initV
 * takes a cached User from the app-wide "userinfo" map, or requests one, and initUserinfo copies
 * it into the form. save() copies the form back into that User and sends it. Row clicks open
 * dialogs for avatar, gender, birthday and password. Avatar changes go gallery or camera, then
 * onActivityResult, then a crop request, then getImageToView, which shows the bitmap and writes it
 * to external storage, where a later USRINFO success reads it back.
 */
package com.elnovia.icsp.setting

import android.annotation.TargetApi
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.support.design.widget.AppBarLayout
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.alibaba.fastjson.JSON
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.beans.User
import com.elnovia.icsp.manager.LoginRegManager
import com.elnovia.icsp.tools.util.SPUtil
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.FileUtils
import com.elnovia.icsp.utils.MD5Util
import com.elnovia.icsp.utils.NewUtils
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Built with `this` as its handler, LoginRegManager returns each request's outcome to onSuccess,
 * onError or onFail, told apart by the request code (USRINFO, UPDATEUSRINFO, UPDATEPSW).
 */
class FragmentUserInfo : MyBaseFragment(), RslHandler {
    /**
     * The User being edited; it stays null until it is read from the app map in initV or parsed
     * from a USRINFO response, and save() silently stops while it is null.
     */
    private var user: User? = null
    private var lgm: LoginRegManager? = null
    /**
     * Order matters: showChooseImageDialog treats index 0 as the gallery pick and index 1 as the
     * camera.
     */
    private val items = arrayOf("选择本地图片", "拍照上传")
    /**
     * 999 is the default from newInstance; with it the toolbar back button pops only this
     * fragment, while any other value removes all fragments.
     */
    private var type: Int = 999
    /**
     * Automatic USRINFO retries made so far; onError raises it, and onError's give-up branch, a
     * USRINFO success and onFail reset it to 0.
     */
    internal var count = 0

    companion object {
        /**
         * The camera branch and the CAMERA_REQUEST_CODE result handler each rebuild the same
         * DCIM/<IMAGE_FILE_NAME> path, so both must keep using this one name.
         */
        private var IMAGE_FILE_NAME = "image.jpg"
        /**
         * The three request codes 0, 1 and 2 must stay distinct, because onActivityResult picks
         * its branch by them alone.
         */
        private val IMAGE_REQUEST_CODE = 0
        private var CAMERA_REQUEST_CODE = 1
        private var RESULT_REQUEST_CODE = 2

        /**
         * Stores type under "fragmentUserInfo" as a Serializable Int, the key and kind onCreate
         * reads back.
         */
        fun newInstance(type: Int = 999): FragmentUserInfo {
            val fragment = FragmentUserInfo()
            val bundle = Bundle()
            bundle.putSerializable("fragmentUserInfo", type)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Queries only the "_data" column and returns the first row's value, or null when the
         * provider returns no cursor or an empty one; the finally block closes the cursor on every
         * exit, including the early return and a throw from getColumnIndexOrThrow.
         */
        fun getDataColumn(context: Context, uri: Uri, selection: String?,
                          selectionArgs: Array<String>?): String? {
            var cursor: Cursor? = null
            val column = "_data"
            val projection = arrayOf(column)
            try {
                cursor = context.contentResolver.query(uri, projection, selection, selectionArgs,
                        null)
                if (cursor == null || !cursor.moveToFirst()) {
                    return null
                }
                val column_index = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(column_index)
            } finally {
                cursor?.close()
            }
        }
    }

    override fun logout() {
        mActivity.intent2w(13)
    }

    /**
     * setHasOptionsMenu(true) is what makes the host call onCreateOptionsMenu, which supplies the
     * save item.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        if (arguments != null)
            type = arguments.getSerializable("fragmentUserInfo") as Int
    }

    /**
     * If the cached User has an account, the form is filled at once; otherwise a USRINFO request
     * is sent and onSuccess fills the form when the reply arrives.
     */
    @TargetApi(16)
    override fun initV() {
        if (null != MyApp.instance.getMap("userinfo")) {
            user = MyApp.instance.getMap("userinfo") as User
        }
        lgm = LoginRegManager(this)
        if (null != user) {
            if (!CommUtil.isNull(user!!.account)) {
                initUserinfo()
            } else {
                getUserInfo()
            }
        } else {
            getUserInfo()
        }

        // The keyboard is hidden before the fragment is removed, so it does not stay open over the
        // screen underneath.
        mActivity.findViewById<Toolbar>(R.id.tb_title).setNavigationOnClickListener {
            CommUtil.hideKeyboard(mActivity)
            if (type == 999) {
                mActivity.removeFrag()
            } else {
                mActivity.rmAllFrag()
            }
        }
    }

    /**
     * Clears whatever menu is present before inflating right_tx, then retitles its menu_private
     * item as the save action that onOptionsItemSelected handles.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        menu?.clear()
        inflater?.inflate(R.menu.right_tx, menu)
        val item = menu?.findItem(R.id.menu_private)
        item?.title = getString(R.string.save)
    }

    /**
     * Only menu_private has an action; the result still comes from super, so this override never
     * consumes the event itself.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.menu_private -> save()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The local val shadows the nullable field so the rest can read it without !!; gender is shown
     * through getUser_gender(), while save() later writes the stored form "1" or "0".
     */
    private fun initUserinfo() {
        if (null != user) {
            val user = user!!
            view!!.findViewById<EditText>(R.id.et_userinfo_name).setText(user.user_name)
            view!!.findViewById<TextView>(R.id.tv_userinfo_gender).text = user.getUser_gender()
            view!!.findViewById<TextView>(R.id.tv_userinfo_birthday).text = user.user_birthday
            view!!.findViewById<EditText>(R.id.et_userinfo_telnum).setText(user.telnum)
            view!!.findViewById<TextView>(R.id.tv_userinfo_mobile).text = user.account
            view!!.findViewById<EditText>(R.id.et_userinfo_qq).setText(user.user_qq)
            view!!.findViewById<EditText>(R.id.et_userinfo_email).setText(user.email)
            view!!.findViewById<EditText>(R.id.et_userinfo_address).setText(user.user_address)

            view!!.findViewById<EditText>(R.id.et_userinfo_remark).setText(user.remark)
            view!!.findViewById<EditText>(R.id.et_userinfo_platenumber).setText(user.platenumber)
            val iv_userinfo_pic = view!!.findViewById<ImageView>(R.id.iv_userinfo_pic)
            NewUtils.adapterUserHeadImage(iv_userinfo_pic, R.drawable.head)
            // An empty userunit is replaced with "0" on the User object itself, not only in the
            // view, so a later save sends "0".
            if (TextUtils.isEmpty(user.userunit)) {
                user.userunit = "0"
            }
            view!!.findViewById<LinearLayout>(R.id.llayout_userinfo_userunit).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.et_userinfo_userunit).text = user.userunit
            // The vipname row is only made visible here, never hidden, so it depends on the
            // layout's default visibility when vipname is empty.
            if (!TextUtils.isEmpty(user.vipname)) {
                view!!.findViewById<LinearLayout>(R.id.llayout_userinfo_vipname).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.et_userinfo_vipname).text = user.vipname
            }
        }
    }

    override fun layoutId(): Int {
        return R.layout.fragment_user_info
    }

    /**
     * Of these rows, myClick has branches only for pic, gender, birthday and modifypwd.
     */
    override fun setClickLsn() {
        view!!.findViewById<LinearLayout>(R.id.llayout_userinfo_pic).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.llayout_userinfo_name).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.llayout_userinfo_gender).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.llayout_userinfo_birthday).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.llayout_userinfo_telnum).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.llayout_userinfo_mobile).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.llayout_userinfo_qq).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.llayout_userinfo_email).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.llayout_userinfo_address).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.llayout_userinfo_remark).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.llayout_userinfo_platenumber).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.llayout_userinfo_modifypwd).setOnClickListener(this)
    }

    override fun setTitle() {
        mActivity.findViewById<AppBarLayout>(R.id.app_bar).visibility = View.VISIBLE
        mActivity.findViewById<TextView>(R.id.tv_o_my).text = "个人信息"
    }

    /**
     * A single flag shared by all three eye icons in the password dialog, so tapping any icon
     * masks or unmasks the old, new and confirm fields together.
     */
    private var password_visilbe: Boolean = false
    /**
     * The two arguments prefill the new and confirm fields, so reopening after a failed check
     * keeps what was typed, while the old-password field starts empty; the flag is reset because
     * freshly inflated fields start masked.
     */
    private fun showmodifypwddialog(newpwd: String, newPwdInput: String) {
        val inflater = LayoutInflater.from(mActivity)
        password_visilbe = false
        val textEntryView = inflater.inflate(R.layout.activity_editpwd, null)
        val pET = textEntryView.findViewById<EditText>(R.id.et_password)
        pET.setText(newpwd)
        val iv_pv = textEntryView.findViewById<ImageView>(R.id.iv_password_visilbe)
        val pET_enter = textEntryView.findViewById<EditText>(R.id.et_password_enter)
        pET_enter.setText(newPwdInput)
        val iv_pv_enter = textEntryView.findViewById<ImageView>(R.id.iv_password_visilbe_enter)
        val pET_old = textEntryView.findViewById<EditText>(R.id.et_oldpassword)
        val iv_pv_old = textEntryView.findViewById<ImageView>(R.id.iv_password_visilbe_old)
        // The three eye-icon listeners have identical bodies, so any change to the toggle
        // behaviour has to be repeated in all three.
        iv_pv_old.setOnClickListener {
            if (password_visilbe) {
                password_visilbe = false
                iv_pv.setBackgroundResource(R.drawable.icon_password_invisible)
                iv_pv_enter.setBackgroundResource(R.drawable.icon_password_invisible)
                pET.transformationMethod = PasswordTransformationMethod.getInstance()
                pET_enter.transformationMethod = PasswordTransformationMethod.getInstance()
                iv_pv_old.setBackgroundResource(R.drawable.icon_password_invisible)
                pET_old.transformationMethod = PasswordTransformationMethod.getInstance()
            } else {
                password_visilbe = true
                iv_pv.setBackgroundResource(R.drawable.icon_password_visible)
                iv_pv_enter.setBackgroundResource(R.drawable.icon_password_visible)
                pET.transformationMethod = HideReturnsTransformationMethod.getInstance()
                pET_enter.transformationMethod = HideReturnsTransformationMethod.getInstance()
                iv_pv_old.setBackgroundResource(R.drawable.icon_password_visible)
                pET_old.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }
        }
        iv_pv.setOnClickListener {
            if (password_visilbe) {
                password_visilbe = false
                iv_pv.setBackgroundResource(R.drawable.icon_password_invisible)
                iv_pv_enter.setBackgroundResource(R.drawable.icon_password_invisible)
                pET.transformationMethod = PasswordTransformationMethod.getInstance()
                pET_enter.transformationMethod = PasswordTransformationMethod.getInstance()
                iv_pv_old.setBackgroundResource(R.drawable.icon_password_invisible)
                pET_old.transformationMethod = PasswordTransformationMethod.getInstance()
            } else {
                password_visilbe = true
                iv_pv.setBackgroundResource(R.drawable.icon_password_visible)
                iv_pv_enter.setBackgroundResource(R.drawable.icon_password_visible)
                pET.transformationMethod = HideReturnsTransformationMethod.getInstance()
                pET_enter.transformationMethod = HideReturnsTransformationMethod.getInstance()
                iv_pv_old.setBackgroundResource(R.drawable.icon_password_visible)
                pET_old.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }
        }
        iv_pv_enter.setOnClickListener {
            if (password_visilbe) {
                password_visilbe = false
                iv_pv.setBackgroundResource(R.drawable.icon_password_invisible)
                iv_pv_enter.setBackgroundResource(R.drawable.icon_password_invisible)
                pET.transformationMethod = PasswordTransformationMethod.getInstance()
                pET_enter.transformationMethod = PasswordTransformationMethod.getInstance()
                iv_pv_old.setBackgroundResource(R.drawable.icon_password_invisible)
                pET_old.transformationMethod = PasswordTransformationMethod.getInstance()
            } else {
                password_visilbe = true
                iv_pv.setBackgroundResource(R.drawable.icon_password_visible)
                iv_pv_enter.setBackgroundResource(R.drawable.icon_password_visible)
                pET.transformationMethod = HideReturnsTransformationMethod.getInstance()
                pET_enter.transformationMethod = HideReturnsTransformationMethod.getInstance()
                iv_pv_old.setBackgroundResource(R.drawable.icon_password_visible)
                pET_old.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }
        }

        val builder = AlertDialog.Builder(mActivity)
        // Not cancelable, so only the confirm and cancel buttons close the dialog.
        builder.setCancelable(false)
        builder.setIcon(R.drawable.editpwd)
        builder.setTitle("修改密码")
        builder.setView(textEntryView)
        // The trim drops chars <= ' ' at both ends. For example, new "abc123" with confirm
        // "abc124" shows a toast and reopens with both values. Matching values that pass
        // PasswordCheck are MD5-hashed with the old one and sent by upPsw, and onSuccess receives
        // the result as UPDATEPSW.
        builder.setPositiveButton("确认修改") { _, _ ->
            val oldpwd = pET_old.text.toString().trim { it <= ' ' }
            val newPwd = pET.text.toString().trim { it <= ' ' }
            val newPwdInput = pET_enter.text.toString().trim { it <= ' ' }
            if (newPwd != newPwdInput) {
                ToastUtils.toast("两次输入不一致，请 重新输入！")
                showmodifypwddialog(newPwd, newPwdInput)
            } else {
                if (CommUtil.PasswordCheck(newPwd) == true) {
                    lgm!!.upPsw(CommUtil.account, MD5Util.String2MD5(oldpwd),
                            MD5Util.String2MD5(newPwd))
                } else {
                    ToastUtils.toast("密码必须以字母开头，6~16位，可包含数字，下划线")
                    showmodifypwddialog(newPwd, newPwdInput)
                }
            }
        }
        builder.setNegativeButton("取消修改") { _, _ -> }
        builder.show()
    }

    /**
     * With the gallery, the picked URI comes back in the result intent. With the camera and
     * external storage mounted, DCIM/image.jpg is created first and its URI is passed as
     * EXTRA_OUTPUT so the photo lands where the CAMERA_REQUEST_CODE handler looks. Without mounted
     * storage, the camera starts with no output target.
     */
    private fun showChooseImageDialog() {
        AlertDialog.Builder(mActivity).setTitle("设置头像")
                .setItems(items) { _, which ->
                    when (which) {
                        0 -> {
                            val intentFromGallery = Intent()
                            intentFromGallery.type = "image/*" // 设置文件类型
                            intentFromGallery.action = Intent.ACTION_GET_CONTENT
                            startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE)
                        }
                        1 -> {
                            val intentFromCapture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                                val path = Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_DCIM)
                                val file = File(path, IMAGE_FILE_NAME)
                                if (!file.exists()) {
                                    file.createNewFile()
                                }
                                intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                                        FileUtils.getFileUri(context, intentFromCapture, file))
                            }
                            startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE)
                        }
                    }
                }.setNegativeButton("取消") { _, _ ->
                    dialog.dismiss()
                }.show()
    }

    /**
     * Preselects index 0 only when value equals the first label; any other value, including empty,
     * preselects index 1. A choice changes only the TextView, and cancel restores value, so
     * nothing reaches the User until save().
     */
    private fun showChooseGenderDialog(value: String) {
        AlertDialog.Builder(mActivity).setTitle("你的性别")
                .setSingleChoiceItems(arrayOf("男", "女"),
                        if ("男" == value) 0 else 1) { dialog, which ->
                    when (which) {
                        0 -> {
                            view!!.findViewById<TextView>(R.id.tv_userinfo_gender).text = "男"
                            dialog.dismiss()
                        }
                        1 -> {
                            view!!.findViewById<TextView>(R.id.tv_userinfo_gender).text = "女"
                            dialog.dismiss()
                        }
                    }
                }.setNegativeButton("取消") { _, _ ->
                    view!!.findViewById<TextView>(R.id.tv_userinfo_gender).text = value
                    dialog.dismiss()
                }.show()
    }

    private fun showChooseBirthdayDialog(value: String) {
        // The shown date (yyyy-MM-dd) is preselected, else today; the pick is written in that form.
        val c = Calendar.getInstance()
        try {
            c.time = SimpleDateFormat("yyyy-MM-dd").parse(value)
        } catch (e: ParseException) {
        }
        // DatePicker months are 0-based, hence m + 1: picking 5 March 2001 gives y=2001, m=2, d=5
        // and the text "2001-03-05".
        DatePickerDialog(mActivity, { _, y, m, d ->
            view!!.findViewById<TextView>(R.id.tv_userinfo_birthday).text = String.format("%04d-%02d-%02d", y, m + 1, d)
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * Gender and birthday dialogs start from the text currently shown rather than from the User,
     * so unsaved edits carry over into the dialog.
     */
    override fun myClick(v: View) {
        when (v.id) {
            R.id.llayout_userinfo_pic -> showChooseImageDialog()
            R.id.llayout_userinfo_gender -> showChooseGenderDialog(
                    view!!.findViewById<TextView>(R.id.tv_userinfo_gender).text.toString())
            R.id.llayout_userinfo_birthday -> showChooseBirthdayDialog(
                    view!!.findViewById<TextView>(R.id.tv_userinfo_birthday).text.toString())
            R.id.llayout_userinfo_modifypwd -> showmodifypwddialog("", "")
        }
    }

    /**
     * 点击保存按钮，对用户输入信息进行校验
     */
    fun save() {

        // Email is checked first, even before the null check on user; an empty email passes, and a
        // malformed one is selected so the user can retype it.
        val emailadd = view!!.findViewById<EditText>(R.id.et_userinfo_email).text.toString().trim { it <= ' ' }
        if ("" != emailadd && !CommUtil.isEMailAdd(emailadd)) {
            ToastUtils.toast("请输入正确的邮箱地址")
            view!!.findViewById<EditText>(R.id.et_userinfo_email).selectAll()
            return
        }

        if (user == null) {
            return
        }
        // The account comes from CommUtil.account, not from the form, since the mobile row is a
        // TextView that is not edited here.
        user!!.account = CommUtil.account
        val username = view!!.findViewById<EditText>(R.id.et_userinfo_name).text.toString()
        if (TextUtils.isEmpty(username)) {
            ToastUtils.toast("亲，姓名一栏不能为空~")
            return
        }
        user!!.user_name = username
        val gender = view!!.findViewById<TextView>(R.id.tv_userinfo_gender).text
        // Only the exact first gender label maps to "1"; any other text, including empty, saves as
        // "0".
        user!!.user_gender = (if ("男" == gender) "1" else "0")
        user!!.telnum = view!!.findViewById<EditText>(R.id.et_userinfo_telnum).text.toString()
        user!!.user_qq = view!!.findViewById<EditText>(R.id.et_userinfo_qq).text.toString()
        user!!.email = view!!.findViewById<EditText>(R.id.et_userinfo_email).text.toString()
        user!!.remark = view!!.findViewById<EditText>(R.id.et_userinfo_remark).text.toString()
        user!!.user_address = view!!.findViewById<EditText>(R.id.et_userinfo_address).text.toString()
        user!!.user_birthday = view!!.findViewById<TextView>(R.id.tv_userinfo_birthday).text.toString()
        user!!.platenumber = view!!.findViewById<EditText>(R.id.et_userinfo_platenumber).text.toString()
        // The user name is written to local settings before the server confirms the update, so it
        // is kept even if the request later fails.
        CommUtil.setUserSetting(MyConstant.SP_USERINFO_USERNAME, user!!.user_name ?: "")
        ToastUtils.toastSys("正在保存资料...")
        lgm!!.updateUsrInfo(CommUtil.account, user!!)
    }

    /**
     * Asks for a square crop of 340x340 with return-data true, so the cropped bitmap comes back in
     * the result's "data" extra that getImageToView reads; a null path, for example when the
     * gallery URI could not be resolved, stops here.
     */
    private fun startPhotoZoom(url: String?) {
        if (url == null) {
            return
        }
        val intent = Intent("com.android.camera.action.CROP")
        val fileUri = FileUtils.getFileUri(context, intent, File(url))
        intent.setDataAndType(fileUri, "image/*")
        intent.putExtra("crop", "true")
        intent.putExtra("aspectX", 1)
        intent.putExtra("aspectY", 1)
        intent.putExtra("outputX", 340)
        intent.putExtra("outputY", 340)
        intent.putExtra("return-data", true)
        startActivityForResult(intent, RESULT_REQUEST_CODE)
    }

    /**
     * Resolves a content or file URI to a filesystem path. For example, an external-storage
     * document "primary:DCIM/a.jpg" gives "<external dir>/DCIM/a.jpg", while a non-primary volume
     * falls through to null. A media document "image:42" queries the Images table with _id=42. A
     * plain content URI reads "_data", a Google Photos one returns its last path segment, a file
     * URI returns its path, and any other URI gives null.
     */
    @TargetApi(19)
    fun getPath(uri: Uri): String? {
        var selection: String? = null
        var selectionArgs: Array<String>? = null
        // Document URIs from the storage access framework (KitKat and later)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(
                        mActivity, uri)) {
            when {
                isExternalStorageDocument(uri) -> {
                    val docId = DocumentsContract.getDocumentId(uri)
                    // dropLastWhile removes trailing empty pieces, so an id ending in ":" leaves
                    // only the type and split[1] does not exist.
                    val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val type = split[0]

                    if ("primary".equals(type, ignoreCase = true)) {
                        return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                    }
                }
                isDownloadsDocument(uri) -> {
                    val id = DocumentsContract.getDocumentId(uri)
                    val contentUri = ContentUris
                            .withAppendedId(Uri.parse("content://downloads/public_downloads"),
                                    java.lang.Long.valueOf(id)!!)
                    return getDataColumn(mActivity, contentUri, null, null)
                }
                isMediaDocument(uri) -> {
                    val docId = DocumentsContract.getDocumentId(uri)
                    val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val type = split[0]

                    var contentUri: Uri? = null
                    if ("image" == type) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    } else if ("video" == type) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    } else if ("audio" == type) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    }

                    selection = "_id=?"
                    selectionArgs = arrayOf(split[1])

                    return getDataColumn(mActivity, contentUri!!, selection, selectionArgs)
                }
            }
        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            return if (isGooglePhotosUri(uri))
                uri.lastPathSegment
            else
                getDataColumn(mActivity, uri, null, null)
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            return uri.path
        }

        return null
    }

    /**
     * Each of these four predicates compares only the URI authority with one provider's fixed
     * authority string; getPath tests them in this order.
     */
    fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    fun isGooglePhotosUri(uri: Uri): Boolean {
        return "com.google.android.apps.photos.content" == uri.authority
    }

    /**
     * Reads the cropped bitmap from the "data" extra, shows it, stores it on the User and writes
     * it to disk. A write failure is only logged, so the avatar still shows for this session; with
     * no extras nothing changes.
     */
    @TargetApi(16)
    private fun getImageToView(data: Intent) {
        val extras = data.extras
        if (extras != null) {
            val photo = extras.getParcelable<Bitmap>("data")
            val drawable = BitmapDrawable(resources, photo)
            view!!.findViewById<ImageView>(R.id.iv_userinfo_pic).setImageDrawable(drawable)
            user!!.user_pic = photo

            try {
                saveBitmap(photo)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * resultCode 0 is Activity.RESULT_CANCELED, so cancelled picks, shots and crops do nothing.
     * Gallery and camera results both go on to startPhotoZoom, and the crop result goes to
     * getImageToView. The camera branch ignores data and rebuilds the DCIM path used in
     * showChooseImageDialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != 0) {
            when (requestCode) {
                IMAGE_REQUEST_CODE -> {
                    if (null != data) {
                        val uri = data.data
                        val picturePath = FileUtils.handleImageOnKitKat(context, uri)
                        startPhotoZoom(picturePath)
                    }
                }
                CAMERA_REQUEST_CODE -> {
                    var tempFile: File
                    if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                        tempFile = File(
                                Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_DCIM), IMAGE_FILE_NAME)
                        startPhotoZoom(tempFile.absolutePath)
                    } else {
                        Toast.makeText(mActivity.applicationContext, "未找到存储卡，无法存储照片！",
                                Toast.LENGTH_SHORT).show()
                    }
                }
                RESULT_REQUEST_CODE//图像裁剪返回,设置图片到我们的控件iv
                -> if (data != null) {
                    getImageToView(data)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The reply arrives in onSuccess or onError under MyConstant.USRINFO.
     */
    private fun getUserInfo() {
        lgm!!.getUsrInfo(CommUtil.account)
    }

    /**
     * Replaces <external>/icsp/images/head_<account>.png, the path onSuccess reads on a USRINFO
     * success. PNG is lossless, so the quality value 90 does not change the output. use closes the
     * stream even when compress fails, and nothing is written when storage is not mounted.
     */
    @Throws(IOException::class)
    private fun saveBitmap(bitmap: Bitmap) {
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            val path = Environment.getExternalStorageDirectory().absolutePath + "/icsp/images"
            val dirFile = File(path)
            if (!dirFile.exists()) {
                dirFile.mkdirs()
            }
            val pathfile = File(path)
            if (!pathfile.exists()) {
                pathfile.mkdir()
            }
            val file = File(path, "head_" + CommUtil.account + ".png")
            if (file.exists()) {
                file.delete()
            }
            try {
                FileOutputStream(file).use { out ->
                    if (bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)) {
                        out.flush()
                    }
                }

            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * UPDATEUSRINFO errors are ignored. A USRINFO error retries while count < 3, moving count
     * 0→1→2→3, so the request is made at most four times; the next error resets count to 0 and
     * shows an error toast.
     */
    override fun onError(code: Int) {
        if (code == MyConstant.UPDATEUSRINFO) {
        } else if (code == MyConstant.USRINFO) {
            if (count < 3) {
                count++
                lgm!!.getUsrInfo(CommUtil.account)
            } else {
                count = 0
                ToastUtils.toast(getString(R.string.error))
            }
        }
    }

    /**
     * After a profile save, the User goes into the app map so the next initV can skip the fetch,
     * and the fragment closes. A USRINFO reply replaces user only when content is non-empty,
     * otherwise the cached User stays, and the avatar file is attached if it decodes. After a
     * password change, the user is logged out, the stored password and login flag are cleared, and
     * the usrinfo and chargestatus preferences are wiped.
     */
    @TargetApi(16)
    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        if (code == MyConstant.UPDATEUSRINFO) {
            ToastUtils.toast("资料保存完成")
            MyApp.instance.addMap("userinfo", user!!)
            mActivity.removeFrag()
        } else if (code == MyConstant.USRINFO) {
            count = 0
            if (!CommUtil.isNull(rslBe?.content)) {
                user = JSON.parseObject(rslBe?.content!!, User::class.java)
            }
            if (null != user) {
                val path = Environment.getExternalStorageDirectory().absolutePath + "/icsp/images"
                val bmp = BitmapFactory.decodeFile(path + "/head_" + CommUtil.account + ".png")
                if (null != bmp) {
                    user!!.user_pic = bmp
                }
                initUserinfo()
            } else {
                // With no User from either the reply or the cache there is nothing to edit, so the
                // host activity is finished.
                ToastUtils.toast("获取用户信息失败，请稍后再试!")
                mActivity.finish()
            }
        } else if (code == MyConstant.UPDATEPSW) {
            ToastUtils.toast("密码修改成功，请重新登录！")
            lgm!!.logout(CommUtil.account, "")
            CommUtil.setUserSetting(MyConstant.SP_USERINFO_PWD, "")
            SPUtil.put(mActivity, MyConstant.SP_ISLOGIN, false, SPUtil.usrinfo)
            SPUtil.clear(mActivity, SPUtil.chargestatus)
            SPUtil.clear(mActivity, SPUtil.usrinfo)
            mActivity.rmAllFrag()
            mActivity.removeFrag()
        }
    }

    /**
     * Resets count so the next USRINFO error starts a fresh retry cycle, and shows the message
     * supplied with the failure.
     */
    override fun onFail(s: String?, code: Int) {
        count = 0
        ToastUtils.toastSys(s)
    }

    override fun setPageName(): String = getString(R.string.usr_info_page)
}
