/*
 * Nullable holder for an operator's abbreviation and operator group name and id.
 */
package com.elnovia.icsp.po

//充电枪操作员人员，维护人员
class ChargerOperator {
    var abbreviation: String? = null
    var group_detail_name: String? = null  //组名
    var group_detail_id: String? = null    //充电枪操作员组id

}
