/*
 * A singleton of helpers for validation (bank card check digit, password, e-mail, mobile, digits),
 * time and number formatting, BigDecimal arithmetic on strings, dp/sp-to-pixel conversion and
 * device or network queries. It also has typed getters and setters over SPUtil preference stores.
 * Most helpers read the application instance through MyApp.instance, so they need it to exist
 * first. The only mutable field is isExit, which exitBy2Click sets and a Timer thread clears two
 * seconds later. getDeviceUuid writes its result into the sysinfo store, so later calls return the
 * stored value.
 */
package com.elnovia.icsp.utils

import android.app.Activity
import android.content.Context
import android.hardware.Camera
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.inputmethod.InputMethodManager
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.netconn.NetCheckTool
import com.elnovia.icsp.tools.util.SPUtil
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

object CommUtil {
    /**
     * True between a first back press and the timer reset; both the calling thread and the Timer
     * thread write it.
     */
    private var isExit = false

    val screenWidth: Int
        get() = MyApp.instance.resources.displayMetrics.widthPixels
    /**
     * The explicit JVM name keeps this function from clashing with the property's generated
     * getScreenWidth accessor, so Java callers get screenWidth().
     */
    @JvmName("screenWidth") fun getScreenWidth() = screenWidth

    /**
     * 获取屏幕高度
     */
    val screenHeight: Int
        get() = MyApp.instance.resources.displayMetrics.heightPixels


    /**
     * 判断是否为浮点数
     */
    fun isFloatNum(number: String): Boolean {
        // Returns true only when String.toFloat parses the text: "3.5" gives true, while "abc"
        // throws and gives false.
        var b = false
        try {
            number.toFloat()
            b = true
        } catch (e: Exception) {
            b = false
        }

        return b
    }

    /**
     * 双击退出程序 判断
     */
    fun exitBy2Click(context: Context) {
        // A first press arms the flag, shows the toast and starts a one-shot Timer; a second press
        // before the 2000 ms task runs takes the else branch. The task cancels its own Timer so
        // that thread ends.
        if (!isExit) {
            isExit = true // 准备退出
            ToastUtils.toast("再按一次退出程序")
            val tExit = Timer()
            tExit.schedule(object : TimerTask() {
                override fun run() {
                    isExit = false // 取消退出
                    tExit.cancel()
                }
            }, 2000) // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
        } else {
            // Ends the process with status 0 on the second press inside the window.
            System.exit(0)
            System.exit(0)
        }
    }


    /**
     * 将秒转换成小时分秒
     */
    fun s2HMS(_ms: Long?): String {
        // The value is treated as seconds, and !! throws on null. Each part is padded to two
        // digits: 3725 gives 1, 2 and 5, which prints as "01时02分05秒". Hours of 100 or more print
        // with more digits.
        var hour = _ms!! / 3600
        var mint = _ms % 3600 / 60
        var sed = _ms % 60

        var hourStr = hour.toString()
        if (hour < 10) hourStr = "0" + hourStr
        var mintStr = mint.toString()
        if (mint < 10) mintStr = "0" + mintStr
        var sedStr = sed.toString()
        if (sed < 10) sedStr = "0" + sedStr

        var HMStime = hourStr + "时" + mintStr + "分" + sedStr + "秒"
        return HMStime
    }


    /**
     * 校验银行卡卡号
     */
    fun checkBankCard(cardId: String): Boolean {
        // Drops the last character, computes the expected check digit from the rest and compares
        // it with that character. An empty cardId makes substring(0, -1) throw.
        var bit = getBankCardCheckCode(cardId.substring(0, cardId.length - 1))
        if (bit == 'N') {
            return false
        }
        return cardId[cardId.length - 1] == bit
    }


    /**
     * 从不含校验位的银行卡卡号采用 Luhm 校验算法获得校验位
     *
     * @param nonCheckCodeCardId 不含校验位的卡号
     */
    fun getBankCardCheckCode(nonCheckCodeCardId: String?): Char {
        // Returns 'N' for null, blank or any non-digit content. Because matches runs on the
        // untrimmed string, leading or trailing spaces also give 'N'.
        if (nonCheckCodeCardId == null || nonCheckCodeCardId.trim { it <= ' ' }.isEmpty()
                || !nonCheckCodeCardId.matches("\\d+".toRegex())) {
            //如果传的不是数据返回N
            return 'N'
        }
        var chs = nonCheckCodeCardId.trim { it <= ' ' }.toCharArray()
        var luhmSum = 0
        // Luhn sum walking from the rightmost digit. Position j = 0 is doubled because the check
        // digit will sit to its right. A doubled value above 9 has its digits summed: 7 becomes
        // 14, then 1 + 4 = 5.
        run {
            var i = chs.size - 1
            var j = 0
            while (i >= 0) {
                val k = chs[i] - '0'
                luhmSum += if (j % 2 == 0) {
                    (k * 2).let { it % 10 + it / 10 }
                } else {
                    k
                }
                i--
                j++
            }
        }
        // A sum that is a multiple of 10 gives '0'; otherwise the result is 10 minus the
        // remainder. For "7992739871" the sum is 67, so the result is '3'.
        return if (luhmSum % 10 == 0) '0' else '0' + (10 - luhmSum % 10)
    }

    /**
     * 获取随机颜色
     */
    fun getRandColorCode(): String {
        // Each channel is 0–255, written as uppercase hex and zero-padded to two chars, with no
        // '#'. For example 10, 255, 0 gives "0AFF00".
        val random = Random()
        var r = Integer.toHexString(random.nextInt(256)).uppercase()
        var g = Integer.toHexString(random.nextInt(256)).uppercase()
        var b = Integer.toHexString(random.nextInt(256)).uppercase()
        if (r.length == 1) {
            r = "0" + r
        }
        if (g.length == 1) {
            g = "0" + g
        }
        if (b.length == 1) {
            b = "0" + b
        }
        return r + g + b
    }


    /**
     * 判断是否登录
     */
    fun isLogin(): Boolean {
        // Reads the login flag from the usrinfo store, defaulting to false.
        return SPUtil.get(MyApp.instance, MyConstant.SP_ISLOGIN, false, SPUtil.usrinfo) as Boolean

    }
    /**
     * The property's JVM getter would otherwise be isLogin(), the same signature as the function
     * above, so it is renamed.
     */
    @get:JvmName("isLoginProperty") val isLogin: Boolean get() = isLogin()


    /**
     * 将日期格式的字符转换为毫秒数
     */
    fun D2MS(date: String): Long {
        // A new SimpleDateFormat per call avoids sharing that non-thread-safe class. It parses in
        // the default time zone, and any parse failure returns 0.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        try {
            val dates = format.parse(date)
            val l = dates.time
            return l
        } catch (e: Exception) {
        }

        return 0L
    }


    /**
     * 密码验证
     */
    fun PasswordCheck(password: String): Boolean {
        // The first char must be an ASCII letter, followed by 5–15 word chars, so the total length
        // is 6–16. "a12345" passes and "123456" fails.
        val telRegex = "^[a-zA-Z]\\w{5,15}\$"
        val pattern = java.util.regex.Pattern.compile(telRegex)
        val checkMatcher = pattern.matcher(password)

        return checkMatcher.matches()
    }

    /**
     * 邮箱验证
     */
    fun isEMailAdd(emailadd: String): Boolean {
        val telRegex = "^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)\$"
        val pattern = java.util.regex.Pattern.compile(telRegex)
        val checkMatcher = pattern.matcher(emailadd)

        return checkMatcher.matches()
    }


    /**
     * 判断是否有网络
     */
    fun isNetConn(): Boolean {
        return NetCheckTool.isNetworkAvailable(MyApp.instance)
    }

    /**
     * 时间戳转化为日历时间
     */
    fun timeStampToDate(timeStamp: Long): String {
        // The input is in seconds, so it is scaled to milliseconds before formatting in the
        // default time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val date = sdf.format(timeStamp * 1000)
        return date
    }

    /**
     * 高精度乘法
     */
    fun mul(v1: String?, v2: String?): String {
        // Returns "" when either operand is null, "" or "null". Non-numeric text makes BigDecimal
        // throw. The scale of the product is the sum of the scales: "1.5" × "2.00" gives "3.000".
        var s = ""
        if (!isNull(v1) && !isNull(v2)) {
            val b1 = BigDecimal(v1!!)
            val b2 = BigDecimal(v2!!)
            s = b1.multiply(b2).toString()
        }

        return s
    }

    /**
     * 手机号验证
     */
    fun isMobile(mobiles: String): Boolean {
        // Exactly 11 chars, where the first is 1 and the other ten are digits.
        return if (mobiles.length != 11) {
            false
        } else {
            val telRegex = "[1]\\d{10}"
            mobiles.matches(telRegex.toRegex())
        }
    }


    /**
     * 高精度加法
     */
    fun add(v1: String, v2: String): String {
        // Follows the same empty rule as mul. Decimal addition is exact, so "0.1" + "0.2" gives
        // "0.3".
        var s = ""
        if (!isNull(v1) && !isNull(v2)) {
            val b1 = BigDecimal(v1)
            val b2 = BigDecimal(v2)
            s = b1.add(b2).toString()
        }

        return s
    }


    /**
     * 判断是否为整数
     */
    fun isNumeric(str: String?): Boolean {
        // Only ASCII digits pass; signs and decimal points fail, so "-1" and "1.0" give false.
        if (str == null || str == "")
            return false
        try {
            val pattern = java.util.regex.Pattern.compile("[0-9]*")
            val isNum = pattern.matcher(str)
            if (!isNum.matches()) {
                return false
            }

            return true
        } catch (e: Exception) {
            return false
        }

    }


    fun getDecimalFormat(value: Float) = getDecimalFormat(value.toDouble())
    /**
     * Keeps one decimal place using DecimalFormat's default HALF_EVEN rounding and the locale's
     * separator: 2.25 gives "2.2" and 3 gives "3.0".
     */
    fun getDecimalFormat(value: Double): String {
        try {
            val df = DecimalFormat("####0.0")
            return df.format(value)
        } catch (e: Exception) {
        }

        return ""
    }


    /**
     * Keeps two decimal places with the same rounding, so 5 gives "5.00".
     */
    fun getDecimalFormat2(value: Double): String {
        try {
            val df = DecimalFormat("####0.00")
            return df.format(value)
        } catch (e: Exception) {
        }

        return ""
    }


    fun second2hms(second: Int) = second2hms(second.toLong())
    /**
     * No padding, and all three fields always appear: 3725 gives "1时2分5秒" and 59 gives "0时0分59秒".
     * Below one hour, minutes come straight from second / 60.
     */
    fun second2hms(second: Long): String {
        var h = 0
        var d = 0
        var s = 0
        var temp = (second % 3600).toInt()
        if (second >= 3600) {
            h = (second / 3600).toInt()
            if (temp != 0) {
                if (temp >= 60) {
                    d = temp / 60
                    if (temp % 60 != 0) {
                        s = temp % 60
                    }
                } else {
                    s = temp
                }
            }
        } else {
            d = (second / 60).toInt()
            if (second % 60 != 0L) {
                s = (second % 60).toInt()
            }
        }
        return h.toString() + "时" + d + "分" + s + "秒"
    }


    /**
     * 比较两个日期的大小，日期格式为yyyy-MM
     */
    fun compare_date(DATE1: String, DATE2: String): Int {

        // Compares by parsed year and month. A parse failure also returns 0, which cannot be told
        // apart from equal dates.
        val df = SimpleDateFormat("yyyy-MM")
        try {
            val dt1 = df.parse(DATE1)
            val dt2 = df.parse(DATE2)
            if (dt1.time > dt2.time) {
                return 1
            } else if (dt1.time < dt2.time) {
                return -1
            } else {
                return 0
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        return 0
    }

    // rxjava 操作符
    fun <T> compose(): ObservableTransformer<T, T> {
        // Runs the upstream subscription on the IO scheduler and delivers results on the Android
        // main thread. It also logs at error level on subscribe. Apply it with
        // observable.compose(CommUtil.compose()).
        val transformer: ObservableTransformer<T, T> = ObservableTransformer { observable ->
            observable
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { LogCatUtil.e("", "=============acceptdisposable=") }
                .observeOn(AndroidSchedulers.mainThread())
        }
        return transformer
    }

    // rxjava 操作符
    fun <T> composeOrder(): ObservableTransformer<T, T> {

        // Builds the same chain as compose.
        return ObservableTransformer { observable ->

            observable
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { LogCatUtil.e("", "=============acceptdisposable=") }
                .observeOn(AndroidSchedulers.mainThread())

        }
    }

    /**
     * Returns its argument unchanged.
     */
    fun float2String(number: String): String {
        return number
    }

    /**
     * 冒泡排序（升序）
     */
    fun sort(data: FloatArray) {
        // Sorts the array in place in ascending order and stops early after a pass with no swaps.
        // For an empty or single-element array, last is at most 0 and no pass runs.
        val len = data.size
        val last = len - 1
        for (pass in 0 until last) {
            var isExchanged = false
            for (j in 0 until len - pass - 1) {
                var temp: Float
                if (data[j] > data[j + 1]) {
                    isExchanged = true
                    temp = data[j]
                    data[j] = data[j + 1]
                    data[j + 1] = temp
                }
            }
            if (!isExchanged) {
                break
            }
        }
    }

    /**
     * 格式化编号，为空或为"null"时返回"0"
     */
    fun formatEmpNum(num: Any?): String {
        // Null, blank, or "null" in any case with surrounding whitespace gives "0". Any other
        // value is returned as its untrimmed toString, so " 12 " stays " 12 ".
        if (num != null && !TextUtils.isEmpty(num.toString().trim { it <= ' ' }) && num.toString().lowercase(Locale.getDefault()).trim { it <= ' ' } != "null")
            return num.toString()
        else
            return "0"
    }


    //隐藏软键盘
    fun hideKeyboard(context: Activity?) {
        // Does nothing when there is no activity or no focused view, because the window token
        // comes from the focused view.
        if (context == null) return
        val imm = context.getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        if (context.currentFocus != null) imm.hideSoftInputFromWindow(
            context.currentFocus!!.windowToken, 0
        )
    }

    /**
     * 获取当前屏幕的密度
     */
    private fun getScreenDensity(context: Context): Float {
        return context.getResources().getDisplayMetrics().density
    }

    /**
     * 根据手机的分辨率从dp 转成为px(像素)
     */
    fun dip2px(px: Float): Int {
        val scale = getScreenDensity(MyApp.Companion.instance)

        // For example, 10 dp at density 2.75 gives 27.5 + 0.5, which truncates to 28.
        return (px * scale + 0.5).toInt() // 注意：使用+ 0.5 因为：1. int转换的本质：不管后面小数是多少，都取整（只保留整数位）；2. +0.5能变相实现“4舍5入->+0.5凑到1块”
    }

    //sp转px
    fun sp2px( spValue: Float): Int {
        // scaledDensity includes the user's font scale, so 14 sp at 3.0 gives 42 px.
        val fontScale = MyApp.Companion.instance.getResources().getDisplayMetrics().scaledDensity;
        return (spValue * fontScale + 0.5f).toInt();
    }


    /**
     * 判断字符串是否为空和null
     */
    fun isNull(s: String?): Boolean {
        // The literal "null" counts as empty, while whitespace-only text does not.
        return s == null || s == "" || s == "null"
    }

    /*  *
     * 判断手机摄像头是否可用*/
    fun isCameraCanUse(): Boolean {
        // Opens the default camera and writes its parameters back; any exception, including the !!
        // on a null open result, marks it unusable. Releasing it afterwards frees the camera for
        // other code.
        var canUse = true
        var mCamera: Camera? = null
        try {
            mCamera = Camera.open()
            val mParameters = mCamera!!.parameters
            mCamera.parameters = mParameters
        } catch (e: Exception) {
            canUse = false
        }

        if (mCamera != null) {
            mCamera.release()
        }
        return canUse
    }


    /**
     * 检测wifi 是否连接
     */
    fun isWifiConnected(context: Context): Boolean {
        // True only when an active network exists and its type is Wi-Fi.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val mWiFiNetworkInfo = cm.activeNetworkInfo
        if (mWiFiNetworkInfo != null) {
            if (mWiFiNetworkInfo.type == ConnectivityManager.TYPE_WIFI) {
                return true
            }
        }

        return false
    }


    /**
     * 获取设备UUID
     */
    fun getDeviceUuid(): String? {
        // A stored id is passed through UUID.fromString and returned. A malformed stored string
        // throws IllegalArgumentException here.
        val id = SPUtil.get(MyApp.instance, MyConstant.SP_DEVICEID, "", SPUtil.sysinfo) as String
        var uuid: UUID
        if (!isNull(id)) {
            uuid = UUID.fromString(id)
            return uuid.toString()
        }

        val androidId = Settings.Secure.getString(
            MyApp.instance.getContentResolver(),
            Settings.Secure.ANDROID_ID
        )
        try {
            // Builds a name-based UUID from ANDROID_ID unless it equals this fixed value. In that
            // case it uses the telephony device id, or a random UUID when that is null.
            if ("9774d56d682e549c" != androidId) {
                uuid = UUID.nameUUIDFromBytes(androidId.toByteArray(charset("utf8")))
            } else {
                val deviceId =
                    (MyApp.instance.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).getDeviceId()
                uuid = if (deviceId != null) UUID.nameUUIDFromBytes(
                    deviceId.toByteArray(charset("utf8"))
                ) else UUID.randomUUID()
            }
        } catch (e: SecurityException) {
            // When reading the device id throws SecurityException, nothing is stored, so the next
            // call tries again.
            return null
        }
        //缓存id
        SPUtil.put(MyApp.instance, MyConstant.SP_DEVICEID, uuid.toString(), SPUtil.sysinfo)
        return uuid.toString()
    }

    fun getUserSetting(key: String): String {
        // String settings come from the "UserSetting" store and default to "".
        return SPUtil.get(MyApp.instance, key, "", "UserSetting") as String
    }

    fun getUserSetting(key: String, defaultvalue: Boolean): Boolean {
        // Boolean settings come from the same store, with the caller's default.
        return SPUtil.get(MyApp.instance, key, defaultvalue, "UserSetting") as Boolean
    }

    fun getDeviceName(): String? {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Avoids repeating the maker: manufacturer "abc" with model "abc x1" gives "Abc X1", while
        // model "X1" gives "Abc X1".
        return if (model.startsWith(manufacturer)) {
            capitalize(model)
        } else capitalize(manufacturer) + " " + model
    }

    /**
     * Uppercases the first letter at the start and after each whitespace; "foo bar" gives "Foo
     * Bar". Null or empty input is returned as is.
     */
    private fun capitalize(str: String?): String? {
        if (TextUtils.isEmpty(str)) {
            return str
        }
        val arr = str!!.toCharArray()
        var capitalizeNext = true
        val phrase = StringBuilder()
        for (c in arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c))
                capitalizeNext = false
                continue
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true
            }
            phrase.append(c)
        }
        return phrase.toString()
    }

    fun setUserSetting(key: String, value: String) {
        // Writes to the same "UserSetting" store that getUserSetting reads.
        SPUtil.put(MyApp.instance, key, value, "UserSetting")
    }

    fun setUserSetting(key: String, value: Boolean) {
        SPUtil.put(MyApp.instance, key, value, "UserSetting")
    }

    fun getAccount(): String {
        return SPUtil.get(MyApp.instance, MyConstant.SP_USERINFO_ACCOUNT, "", "UserSetting") as String
    }
    /**
     * The rename avoids a JVM clash between this property's getter and getAccount(); username and
     * platenumber below follow the same pattern.
     */
    @get:JvmName("account") val account: String get() = getAccount()

    fun setAccount(account: String) {
        // Account, username, plate number and customer id all share the "UserSetting" store with
        // the generic settings.
        SPUtil.put(MyApp.instance, MyConstant.SP_USERINFO_ACCOUNT, account, "UserSetting")
    }

    fun getUsername(): String {
        return SPUtil.get(MyApp.instance, MyConstant.SP_USERINFO_USERNAME, "", "UserSetting") as String
    }
    @get:JvmName("username") val username: String get() = getUsername()

    fun setUsername(username: String) {
        SPUtil.put(MyApp.instance, MyConstant.SP_USERINFO_USERNAME, username, "UserSetting")
    }

    fun getPlatenumber(): String {
        return SPUtil.get(MyApp.instance, MyConstant.platenumber, "", "UserSetting") as String
    }
    @get:JvmName("platenumber") val platenumber: String get() = getPlatenumber()

    fun setPlatenumber(platenumber: String) {
        SPUtil.put(MyApp.instance, MyConstant.platenumber, platenumber, "UserSetting")
    }

    fun getCustomerid(): String {
        // Unlike the three above, customer id has no matching property.
        return SPUtil.get(MyApp.instance, MyConstant.customerid, "", "UserSetting") as String
    }

    fun setCustomerid(customerid: String) {
        SPUtil.put(MyApp.instance, MyConstant.customerid, customerid, "UserSetting")
    }
}
