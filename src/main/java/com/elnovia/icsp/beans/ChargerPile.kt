/*
 * Serializable pile state; the interface number defaults to "0".
 */
package com.elnovia.icsp.beans

import java.io.Serializable

class ChargerPile : Serializable {
    var chargepointstatus: String? = null//枪状态
    var chargestatus: String? = null
    var chargeinterfaceno: String = "0"//枪枪数
    /**
     * Renamed so it does not clash with the property's own JVM getter getChargeinterfaceno.
     */
    @JvmName("chargeinterfaceno") fun getChargeinterfaceno() = chargeinterfaceno

    companion object {
        private const val serialVersionUID = 7260998865723087939L
    }
}
