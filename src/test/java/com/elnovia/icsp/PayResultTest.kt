/*
 * Checks under Robolectric that PayResult, built from a map of Alipay reply fields, reads
 * resultStatus and memo and leaves result null.
 */
package com.elnovia.icsp

import com.elnovia.icsp.alipay.PayResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PayResultTest {
    @Test
    fun readsOnlyTheThreeKeysOfAnAlipayReply() {
        val r = PayResult(mapOf("resultStatus" to "6001", "memo" to "cancel", "extra" to "x"))
        assertEquals("6001", r.resultStatus)
        assertEquals("cancel", r.memo)
        // The map has no "result" key, so result is null.
        assertNull(r.result)
    }
}
