/*
 * Picks the resultStatus, result and memo entries out of the map returned by PayTask.payV2. Other
 * keys are ignored, and absent keys or a null map leave the fields null.
 */
package com.elnovia.icsp.alipay

import android.text.TextUtils

class PayResult(rawResult: Map<String, String>?) {

    var resultStatus: String? = null
        private set
    var result: String? = null
        private set
    var memo: String? = null
        private set

    init {
        if (rawResult != null) {
            for (key in rawResult.keys) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = rawResult[key]
                } else if (TextUtils.equals(key, "result")) {
                    result = rawResult[key]
                } else if (TextUtils.equals(key, "memo")) {
                    memo = rawResult[key]
                }
            }
        }
    }

    /**
     * Debug text only; null fields print as null.
     */
    override fun toString(): String {
        return "resultStatus={" + resultStatus + "};memo={" + memo +
                "};result={" + result + "}"
    }
}
