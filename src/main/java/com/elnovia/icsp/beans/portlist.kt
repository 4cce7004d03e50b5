/*
 * Holds one charging port's number, charge status and lock status as nullable strings.
 */
package com.elnovia.icsp.beans

class portlist {
    /**
     * "chargeinterfaceno":"57700061570090040303","chargestatus":"1","lockstatus":"2"
     */
    var chargeinterfaceno: String? = null //充电桩号
    var chargestatus: String? = null //充电枪状态
    var lockstatus: String? = null //地锁状态

}
