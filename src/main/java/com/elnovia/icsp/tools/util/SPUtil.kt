/*
 * Stores and reads values in named private SharedPreferences files, either as typed primitives
 * chosen by the runtime type of the value or default, or as whole objects written with Java
 * serialization and kept as Base64 text. Every write goes through SharedPreferencesCompat, which
 * calls Editor.apply found by reflection and falls back to commit. The Context-taking methods use
 * the caller's context, while save and the two-argument get use MyApp.getInstance(), so that
 * instance must exist before they run.
 */
package com.elnovia.icsp.tools.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.elnovia.icsp.base.MyApp
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

object SPUtil { // sharedPreference util
    val usrinfo: String = "usrinfo" //用户登陆信息
    val sysinfo: String = "sysinfo" //系统信息
    val chargestatus = "chargestatus"//当前充电记录
    val chargerecord = "chargerecord"//充电记录1
    val otherchargerecord = "otherchargerecord"//充电记录2
    val private_apply = "private_apply"//私桩申请
    val scan_qcode = "scan_qcode"

    val updateServiceIp: String = "updateServiceIp"
    val sp_chargePort: String = "sp_chargePort"
    val sp_system_msg_id: String = "sp_system_msg_id"
    val sp_dataUpdateTime: String = "sp_dataUpdateTime"
    val sp_dataUpdateAble: String = "sp_dataUpdateAble"
    val sp_updateHttpServiceIp: String = "sp_updateHttpServiceIp"

    /**
     * The branch follows the runtime type of the value; anything else, such as a Double 1.5, is
     * stored as its toString() text "1.5", so reading it back needs a String default in get.
     */
    fun put(context: Context, key: String, `object`: Any, fileName: String) {
        var sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        var editor: SharedPreferences.Editor = sp.edit()
        when (`object`) {
            is String -> {
                editor.putString(key, `object`)
            }

            is Int -> {
                editor.putInt(key, `object`)
            }

            is Boolean -> {
                editor.putBoolean(key, `object`)
            }

            is Float -> {
                editor.putFloat(key, `object`)
            }

            is Long -> {
                editor.putLong(key, `object`)
            }

            else -> {
                editor.putString(key, `object`.toString())
            }
        }
        SharedPreferencesCompat.apply(editor)
    }

    /**
     * The default picks both the getter and the fallback: a default of 0 calls getInt, so a key
     * written as a Long would throw ClassCastException. Any default outside the five types returns
     * null without reading the file.
     */
    fun get(context: Context, key: String, defaultObject: Any, fileName: String): Any? {
         var sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        return when (defaultObject) {
            is String -> {
                sp.getString(key, defaultObject)
            }
            is Int -> {
                sp.getInt(key, defaultObject)
            }
            is Boolean -> {
                sp.getBoolean(key, defaultObject)
            }
            is Float -> {
                sp.getFloat(key, defaultObject)
            }
            is Long -> {
                sp.getLong(key, defaultObject)
            }
            else -> {
                null
            }
        }
    }

    fun remove(context: Context, key: String, fileName: String) {
        var sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        var editor: SharedPreferences.Editor = sp.edit()
        editor.remove(key)
        SharedPreferencesCompat.apply(editor)
    }

    /**
     * Removes every key in the file, not just one.
     */
    fun clear(context: Context, fileName: String) {
        var sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        var editor: SharedPreferences.Editor = sp.edit()
        editor.clear()
        SharedPreferencesCompat.apply(editor)
    }

    fun contains(context: Context, key: String, fileName: String): Boolean {
        var sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        return sp.contains(key)
    }

    /**
     * Each value keeps the type it was stored with, so callers must check entry types before
     * casting.
     */
    fun getAll(context: Context, fileName: String): Map<String, *> {
        var sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        return sp.all
    }

    // Uses Editor.apply() through reflection when available, otherwise falls back to commit()
    private object SharedPreferencesCompat {
        /**
         * Looked up once, on first use of this object; null means every write goes straight to
         * commit().
         */
        private var sApplyMethod = findApplyMethod()
        private fun findApplyMethod(): Method? {
            try {
                var cls: Class<*> = SharedPreferences.Editor::class.java
                return cls.getMethod("apply")
            } catch (e: NoSuchMethodException) {

            }
            return null
        }

        /**
         * When the reflective call succeeds the method returns early; if it throws one of the
         * caught exceptions, control falls through to commit(), which writes synchronously.
         */
        fun apply(editor: SharedPreferences.Editor) {
            try {
                sApplyMethod?.let {
                    it.invoke(editor)
                    return
                }
            } catch (e: IllegalArgumentException) {
            } catch (e: IllegalAccessException) {
            } catch (e: InvocationTargetException) {

            }
            editor.commit()
        }
    }

    /**
     * 把Object对象转换成String类型的字符串
     */
    private fun Object2String(obj: Any?): String? {
        // Declared outside the try so finally can close it, and left null if the constructor
        // throws.
        var objectOutputStream: ObjectOutputStream? = null
        val byteArrayOutputStream = ByteArrayOutputStream()
        // An IOException, for example NotSerializableException from a value that is not
        // Serializable, makes this return null, and save then passes null to putString.
        try {
            objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
            objectOutputStream.writeObject(obj)
            // Encoded with the same DEFAULT flag that String2Object uses when decoding.
            val encodedBytes = Base64.encode(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
            return String(encodedBytes, Charsets.UTF_8)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                byteArrayOutputStream.close()
                objectOutputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * 把String类型的字符串转换成Object对象
     */
    private fun String2Object(objectString: String?): Any? {
        var byteArrayInputStream: ByteArrayInputStream? = null
        var objectInputStream: ObjectInputStream? = null
        // Decoding runs before the try, so malformed Base64 throws IllegalArgumentException to the
        // caller instead of returning null; a null argument fails on the !! unwrap.
        byteArrayInputStream = ByteArrayInputStream(
            Base64.decode(objectString!!.toByteArray(), Base64.DEFAULT)
        )
        try {
            objectInputStream = ObjectInputStream(byteArrayInputStream)
            return objectInputStream.readObject()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                byteArrayInputStream.close()
                objectInputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * 把Object类型的对象以String类型的形式保存进SharedPreferences
     */
    fun save(key: String, saveObject: Any, fileName: String) {
        // The value is stored under key as a plain string, so the Context-based get with a String
        // default returns the Base64 text, not the object.
        var sharedPreferences = MyApp.getInstance().getSharedPreferences(fileName, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        val string = Object2String(saveObject)
        editor.putString(key, string)
        SharedPreferencesCompat.apply(editor)
    }

    /**
     * 从SharedPreferences中获取Object类型的对象
     */
    fun get(key: String, fileName: String): Any? {
        val sharedPreferences = MyApp.getInstance().getSharedPreferences(fileName, Context.MODE_PRIVATE)
        // A missing key gives null and skips decoding, so callers get null both when nothing is
        // stored and when the stored data cannot be read back.
        var stringObject = sharedPreferences.getString(key, null)
        var obj:Any? = null
        if (stringObject != null) {
            obj = String2Object(stringObject)
        }
        return obj
    }
}
