/*
 * Orders ChargingSite objects by the field named in cname: "distance", "available" or "minimum",
 * matched without regard to case. asc equal to "asc" sorts ascending, and any other value sorts
 * descending. Each branch returns -1, 0 or 1. The three checks are separate ifs, but a given cname
 * matches at most one of them.
 */
package com.elnovia.icsp.search

import com.elnovia.icsp.beans.ChargingSite
import com.elnovia.icsp.utils.CommUtil

import java.util.Comparator

class SortComparator(private val cname: String, private val asc: String) : Comparator<ChargingSite> {
    override fun compare(lhs: ChargingSite, rhs: ChargingSite): Int {
        // Starts at 1, so an unknown cname, or an exception caught in the distance branch, makes
        // every pair compare as 1.
        var isBig = 1
        if ("distance".equals(cname, ignoreCase = true)) {
            try {
                if ("asc".equals(asc, ignoreCase = true)) {
                    // Ascending distance, e.g. lhs 5 and rhs 3: 3 - 5 < 0 gives 1, so lhs goes
                    // after rhs. Equal distances give 0.
                    isBig = if (rhs.distance - lhs.distance < 0) 1 else if (rhs.distance - lhs.distance > 0) -1 else 0
                } else {
                    // Descending example: lhs 5 and rhs 3 give 3 - 5 < 0, so the result is -1 and
                    // the farther lhs comes first.
                    if (rhs.distance - lhs.distance > 0) {
                        isBig = 1
                    } else if (rhs.distance - lhs.distance < 0)
                        isBig = -1
                    else
                        isBig = 0
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        if ("available".equals(cname, ignoreCase = true)) {
            // Equal counts give 0 in both directions. In ascending order, lhs 2 and rhs 4 give 4 -
            // 2 > 0, so the result is -1 and lhs comes first.
            if (rhs.available - lhs.available == 0) {
                isBig = 0
            } else {
                if ("asc".equals(asc, ignoreCase = true)) {
                    if (rhs.available - lhs.available > 0) {
                        isBig = -1
                    } else
                        isBig = 1
                } else {
                    if (rhs.available - lhs.available > 0) {
                        isBig = 1
                    } else
                        isBig = -1
                }
            }

        }

        if ("minimum".equals(cname, ignoreCase = true)) {
            // Sites whose price is null per CommUtil.isNull go last; two such sites compare as 0.
            if (CommUtil.isNull(rhs.mincdprice) || CommUtil.isNull(lhs.mincdprice)) {
                isBig = if (!CommUtil.isNull(lhs.mincdprice)) -1 else if (!CommUtil.isNull(rhs.mincdprice)) 1 else 0
            } else {
                // The prices are text parsed with toFloat. A value that is not a number throws
                // NumberFormatException, which this branch does not catch.
                if (rhs.mincdprice!!.toFloat() - lhs.mincdprice!!.toFloat() == 0f) {
                    isBig = 0
                } else {
                    if ("asc".equals(asc, ignoreCase = true)) {
                        if (rhs.mincdprice!!.toFloat() - lhs.mincdprice!!.toFloat() > 0) {
                            isBig = -1
                        } else
                            isBig = 1
                    } else {
                        // Descending example: lhs "1.5" and rhs "2.0" give 0.5 > 0, so the result
                        // is 1 and the higher price sorts first.
                        if (rhs.mincdprice!!.toFloat() - lhs.mincdprice!!.toFloat() > 0) {
                            isBig = 1
                        } else
                            isBig = -1
                    }
                }
            }

        }
        return isBig
    }
}
