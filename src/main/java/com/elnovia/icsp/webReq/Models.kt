/*
 * Holds a data class wrapping a single string field, rsl.
 */
package com.elnovia.icsp.webReq

object Models {

    data class Result(val rsl:String)
}
