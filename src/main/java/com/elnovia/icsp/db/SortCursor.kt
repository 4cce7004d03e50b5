/*
 * Presents a cursor's rows in descending order of one column, compared with a Chinese-locale
 * Collator. The constructor reads every row once, keeps each key with its row index, then sorts
 * these entries. The move methods map a sorted position to that row index and move the wrapped
 * cursor there, while mPos keeps the sorted position.
 */
package com.elnovia.icsp.db

import android.database.Cursor
import android.database.CursorWrapper

import java.text.Collator
import java.util.Collections
import java.util.Comparator
import java.util.Locale

// 继承自CursorWrapper

class SortCursor(internal var mCursor: Cursor?, columnName: String, type: String) : CursorWrapper(mCursor) {
    /**
     * Sorted position reported by getPosition: -1 before the first row, size after the last.
     */
    internal var mPos = -1
    // 创建一个集合，用来存放要排序的列的集合 对列进行重新排列
    internal var sortList: ArrayList<SortEntry> = ArrayList<SortEntry>()
    private val cmp = Collator.getInstance(Locale.CHINA)

    // 创建一个匿名对象，实现Comparator接口

    var comparator: Any = object : Comparator<Any> {
        override fun compare(lhs: Any, rhs: Any): Int {
            // 进行逆序排序
            val entry1 = lhs as SortEntry
            val entry2 = rhs as SortEntry

            // Arguments are swapped, giving descending order; a null key compares as an empty
            // string.
            return this@SortCursor.cmp.compare(entry2.key ?: "", entry1.key ?: "")
        }
    }

    init {
        if (mCursor != null) {
            if (mCursor!!.count > 0) {
                // 获取指定列的下标
                // columnName =姓名、年龄等
                val column = mCursor!!.getColumnIndexOrThrow(columnName)

                mCursor!!.moveToFirst()
                var count = 0
                while (!mCursor!!.isAfterLast) {
                    // 单独列创建成为SortKey对象
                    val sortKey = SortEntry()
                    // Any type other than "String" or "Int" leaves every key null, so all entries
                    // tie and the stable sort keeps row order.
                    if ("String" == type) {
                        sortKey.key = mCursor!!.getString(column)
                    }
                    if ("Int" == type) {
                        sortKey.key = mCursor!!.getInt(column).toString()
                    }
                    sortKey.order = count
                    sortList.add(sortKey)
                    mCursor!!.moveToNext()
                    count++
                }
            }
        }

        // 进行排序
        @Suppress("UNCHECKED_CAST")
        Collections.sort(sortList, comparator as Comparator<SortEntry>) // 首先new 一个实现了Comparator接口的类的对象，调用sort()方法
    }

    // 定位到指定位置
    override fun moveToPosition(position: Int): Boolean {
        // Out-of-range positions set mPos to -1 or size and pass the raw position to the wrapped
        // cursor.
        if (position < 0 || position >= sortList.size) {
            if (position < 0) {
                mPos = -1
            }
            if (position >= sortList.size) {
                mPos = sortList.size
            }
            return mCursor!!.moveToPosition(position)
        } else {
            mPos = position
            // Example: if sorted position 0 holds the entry read from row 4, the wrapped cursor
            // moves to row 4.
            val order = sortList[position].order
            return mCursor!!.moveToPosition(order)
        }
    }

    // 获取第一个Entry
    override fun moveToFirst(): Boolean {
        return moveToPosition(0)
    }

    override fun moveToLast(): Boolean {
        return moveToPosition(count - 1)
    }

    override fun moveToNext(): Boolean {
        // Relative moves count from mPos, the sorted position, not from the wrapped cursor's
        // position.
        return moveToPosition(mPos + 1)
    }

    override fun moveToPrevious(): Boolean {
        return moveToPosition(mPos - 1)
    }

    override fun move(offset: Int): Boolean {
        return moveToPosition(mPos + offset)
    }

    override fun getPosition(): Int {
        return mPos
    }

    // 一个排序的实体
    internal inner class SortEntry {
        var key: String? = null  // 排序用的列值
        var order: Int = 0       // 在原Cursor中的位置
    }
}
