/*
 * Holds one private pile's data: fourteen string fields and two lists. Every property is lateinit
 * and there is no constructor, so a caller must assign each one before it is read.
 */
package com.elnovia.icsp.beans

/**
 * 类描述：私人桩
 */
class PrivatePile {
    /**
     * Reading any field here before it is assigned throws UninitializedPropertyAccessException.
     * Numeric values such as price and longitude are kept as strings.
     */
    lateinit var servicefees: String
    lateinit var isappointment: String
    lateinit var remark: String
    lateinit var level: String
    lateinit var price: String
    lateinit var account: String
    lateinit var dvdef: String
    lateinit var gldef: String
    lateinit var dldef: String
    lateinit var longitude: String
    lateinit var latitude: String
    lateinit var chargeinterfacecount: String
    lateinit var chargepointserialnumber: String
    lateinit var address: String
    lateinit var sharetime: List<AppoShare>
    lateinit var appointmentprice: List<BespeakPrice>
}
