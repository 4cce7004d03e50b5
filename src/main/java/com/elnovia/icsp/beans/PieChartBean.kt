/*
 * Holds one pie slice's color, value, percentage and angle, plus a charge point serial number and
 * profit text.
 */
package com.elnovia.icsp.beans

/**
 * Every field has a default, so a slice can be built with no arguments and then filled in.
 */
data class PieChartBean(
        var color: Int = 0,
        var value: Float = 0f,
        var name: String? = null,
        var percentage: Float = 0f,
        var angle: Float = 0f,
        var chargepointserialnumber: String = "",
        var totalProfitOne: String = "",
        var yesterdayProfitOne: String = ""
)
