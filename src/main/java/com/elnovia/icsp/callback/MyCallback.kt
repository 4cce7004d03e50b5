/*
 * Callback that receives a nullable result string and an integer type.
 */
package com.elnovia.icsp.callback

interface MyCallback {
    fun getRsl(rsl: String?, type: Int)
}
