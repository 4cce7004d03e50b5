/*
 * Holds one stored message's text, times, owner account, read flag, id and type code.
 */
package com.elnovia.icsp.msg

class UserMessage {
    var messagetitle: String? = null
    var messagecontent: String? = null
    var messagetime: String? = null
    var messageendtime: String? = null
    var account: String? = null
    var isreaded: Int = 0
    var messageid: Int = 0
    var messagetype: Int = 0
}
