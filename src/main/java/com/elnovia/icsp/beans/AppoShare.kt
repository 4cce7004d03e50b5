/*
 * Holds one shared time slot: a week value with start and end strings.
 */
package com.elnovia.icsp.beans

class AppoShare {
    var week: String = ""
    var starttime = ""
    var endtime = ""
}
