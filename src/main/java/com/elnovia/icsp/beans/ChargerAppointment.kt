/*
 * Serializable holder of an appointment name and two time strings, each null until set.
 */
package com.elnovia.icsp.beans

import java.io.Serializable

class ChargerAppointment : Serializable {
    var appointment_name: String? = null
    var mustTime: String? = null
    var noMustTime: String? = null

    companion object {
        private const val serialVersionUID = -3529219991473670638L
    }
}
