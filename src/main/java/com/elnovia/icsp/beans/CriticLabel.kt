/*
 * Plain holder for one review tag: its text, its count and an id.
 */
package com.elnovia.icsp.beans

/**
 * 站点评论标签
 * */
class CriticLabel {
    var lableid: Int = 0
    var lablecontent: String? = null
    var amount: Int = 0
}
