/*
 * Holds an invoice request as nullable strings and can be passed through Java serialization. Most
 * values live in plain properties, but the VAT bank, phone, account, address and taxpayer number
 * also have private copies reached only through the explicit get/set methods below, so the two
 * sets never share a value.
 */
package com.elnovia.icsp.beans

import java.io.Serializable

class InvoiceInfo : Serializable {
    var invoicetype//发票类型（1充电费（电子发票） 2服务费 3专票,4就充电费（纸质发票））
            : String? = null
    var invoiceTitle//发票抬头
            : String? = null
    var taxpayer//纳税人信息
            : String? = null
    var orderlist//订单列表
            : String? = null
    var chargingfee//充电费
            : String? = null
    var servicefee//服务费
            : String? = null
    var totalfee//总费用
            : String? = null
    var proposer//申请人（开具专票需要，和普通发票的申请人属于重复信息，普通发票不需要此字段，只处理专票）
            : String? = null
    var vatname//专票开票方名称=发票抬头（1新增字段，开具专票需要）
                : String? = null
    var vataddr//专票开票方地址（1新增字段，开具专票需要）
            : String? = null
    var vattel//专票开票方电话（1新增字段，开具专票需要）
            : String? = null
    var vatbank//专票开票方开户银行（1新增字段，开具专票需要）
            : String? = null
    var vataccount//专票开票方银行账号（1新增字段，开具专票需要）
            : String? = null
    var mailingAddress //邮寄地址
            : String? = null
    var telephone//联系电话
            : String? = null
    /**
     * Reading any of these three through its getter before its setter has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var VATBANK: String
    private lateinit var VATTEL: String
    private lateinit var VATACCOUNT: String
    private var TAXPAYNO: String? = null
    /**
     * Starts as an empty string, so getVATADDR returns "" instead of throwing before setVATADDR is
     * called.
     */
    private var VATADDR: String = ""

    /**
     * Writing this property leaves TAXPAYNO untouched, so getTAXPAYNO still throws until
     * setTAXPAYNO is called.
     */
    var taxpayno //专票纳税人识别号（1新增字段，开具专票需要）
            : String? = null
        get() = field
        set(taxpayno) {
            field = taxpayno
        }

    // throws if no value has been set yet
    fun getTAXPAYNO(): String {
        return TAXPAYNO!!
    }

    fun setTAXPAYNO(tAXPAYNO: String) {
        TAXPAYNO = tAXPAYNO
    }

    fun getVATBANK(): String {
        return VATBANK
    }

    fun setVATBANK(vATBANK: String) {
        VATBANK = vATBANK
    }

    fun getVATACCOUNT(): String {
        return VATACCOUNT
    }

    fun setVATACCOUNT(vATACCOUNT: String) {
        VATACCOUNT = vATACCOUNT
    }

    fun getVATTEL(): String {
        return VATTEL
    }

    fun setVATTEL(vATTEL: String) {
        VATTEL = vATTEL
    }

    fun getVATADDR(): String {
        return VATADDR
    }

    fun setVATADDR(vATADDR: String) {
        VATADDR = vATADDR
    }

    companion object {
        /**
         * A fixed version number lets serialized instances be read back after the class is
         * rebuilt, as long as the fields stay compatible.
         */
        private const val serialVersionUID = 1L
    }
}
