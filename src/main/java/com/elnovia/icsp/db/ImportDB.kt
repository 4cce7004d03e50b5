/*
 * Copies the SQLite database between the app's assets, its database folder and external storage.
 * importDBFile puts the bundled asset where DBHelper opens the database, either only when no file
 * exists or, with a reset, after deleting the old one. ExportDB copies the database file out, and
 * writetofile writes text to a fixed file in the same place.
 */
package com.elnovia.icsp.db

import android.content.Context
import android.os.Environment

import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyConstant

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException

class ImportDB(private val context: Context) {
    private val BUFFER_SIZE = 400000

    /**
     * 检查数据库是否存在，不存在再去复制，存在直接返回；isReset 时先删除再复制
     */
    fun importDBFile(isReset: Boolean): Boolean {
        val dbPath = DB_PATH + File.separator + MyConstant.DATABASE_NAME
        val dbfile = File(dbPath)
        // With isReset the existing file is deleted so the copy below runs; without it, an
        // existing file ends the call with true and nothing is copied.
        if (isReset) {
            if (dbfile.exists()) {
                dbfile.delete()
            }
        } else {
            if (dbfile.exists()) {
                return true
            }
        }
        val directory = File(DB_PATH)
        if (!directory.exists()) {
            directory.mkdirs()
        }
        // If the file is still there here because delete failed, no copy is made and the result is
        // false.
        if (!dbfile.exists()) {

            try {
                // use closes both streams even when copyTo throws; an IOException from a missing
                // asset or a failed write is caught below and gives false.
                FileOutputStream(dbPath).use { out ->
                    context.assets.open(MyConstant.DATABASE_NAME).use { input ->
                        // Copy the database into the destination
                        input.copyTo(out) // io流转到output
                    }
                }

                return dbfile.exists()

            } catch (e: IOException) {
                e.printStackTrace()

            }

        }
        return false
    }

    companion object {

        /**
         * The folder where DBHelper (SQLiteOpenHelper) opens the database.
         */
        val DB_PATH get() = MyApp.instance.getDatabasePath(MyConstant.DATABASE_NAME).parent

        /**
         * 导出数据库文件
         */
        fun ExportDB(): String {
            var newPath = ""
            try {
                val oldPath = DB_PATH + File.separator + MyConstant.DATABASE_NAME


                // The copy goes to the external storage root under the database's own file name.
                newPath = Environment.getExternalStorageDirectory().toString() + File.separator + MyConstant.DATABASE_NAME

                val oldfile = File(oldPath)

                val newfile = File(newPath)
                // If the database file is absent, the target keeps whatever this step leaves,
                // possibly an empty file, and its path is still returned.
                if (!newfile.exists()) {
                    newfile.createNewFile()
                }

                //如果文件存在
                if (oldfile.exists()) {
                    //如果文件存在则复制它到指定的路径

                    // readBytes opens, reads and closes the old file,
                    // so the database is copied byte for byte

                    val outStream = FileOutputStream(newfile)
                    outStream.use { out ->
                        out.write(oldfile.readBytes())
                    }
                }
            } catch (e: Exception) {
                println("复制单个文件操作出错")
                e.printStackTrace()
                // Callers tell failure from success by the "error:" prefix in place of a path.
                newPath = "error:" + e.message
            }

            return newPath

        }

        /**
         * Replaces the contents of test.txt with the builder's text, since append is false;
         * returns false only on IOException.
         */
        fun writetofile(sb: StringBuilder): Boolean {
            try {
                val file = File(Environment.getExternalStorageDirectory(), "test.txt")

                if (!file.exists()) {
                    file.createNewFile()
                }

                val bw = BufferedWriter(FileWriter(file, false))
                bw.use {
                    // 往文件里写入字符串
                    bw.write(sb.toString())

                    //写入流中的内容可能会存储到缓冲区,需要直接写入时,可以重写调用该方法(关闭流之前调用和关闭流会自动调用该方法)
                    bw.flush()

                    //关闭流
                    bw.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }

            return true
        }
    }
}
