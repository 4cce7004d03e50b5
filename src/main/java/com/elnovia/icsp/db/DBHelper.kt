/*
 * Opens the app's SQLite database through SQLiteOpenHelper, using the name and version from
 * MyConstant. onCreate builds no tables, and a version change deletes the file and copies the
 * bundled asset database in again through ImportDB.
 */
package com.elnovia.icsp.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyConstant

class DBHelper
    constructor(context: Context)
    : SQLiteOpenHelper(context,
        MyConstant.DATABASE_NAME,
        null,
        MyConstant.DATABASE_VERSION) {

    companion object {

        @Synchronized
        fun getInstance(): DBHelper {
            // Each call builds a new helper on the application context, so the lock does not make
            // one shared instance.
            return DBHelper(MyApp.instance)

        }
    }

    /**
     * 初次onCreate时
     */
    override fun onCreate(db: SQLiteDatabase) {
    }

    /**
     * onUpgrade时
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        DBUpdate()
    }

    /**
     * 升级处理
     */
    private fun DBUpdate() {

        ImportDB(MyApp.instance).importDBFile(true)

    }

    val myWriterDatabase: SQLiteDatabase
        get() = synchronized(Any()) { writableDatabase }

    val myReaderDatabase: SQLiteDatabase
        get() = synchronized(Any()) { readableDatabase }

}
