/*
 * Callbacks for a request's success, failure, error code, or logout.
 */
package com.elnovia.icsp.webReq

import com.elnovia.icsp.beans.RslBean

interface RslHandler {
    fun onSuccess(rslBe: RslBean<*>?, code: Int)

    fun onFail(errorMsg: String?, code: Int)

    fun onError(code: Int)

    fun logout()
}
