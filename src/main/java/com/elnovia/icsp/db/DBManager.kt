/*
 * Keeps the app's local SQLite copy of charging sites, search history, site favorites and user
 * messages, and runs every query and write against it. The single object holds no state of its
 * own: each method takes the handle from DBHelper.getInstance().myReaderDatabase, runs its SQL,
 * closes any cursor, then closes the handle before returning. Charging sites reach the table
 * through updateSiteInfo, which replaces the whole set in one transaction. findLocale,
 * operatorList and findLocaleByPosition then read them back. findLocale joins favorites so that
 * each site carries an isfav flag, and can add a straight-line distance from the caller's
 * position.
 */
package com.elnovia.icsp.db

import android.database.Cursor

import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.elnovia.icsp.beans.ChargingSite
import com.elnovia.icsp.msg.UserMessage
import com.elnovia.icsp.po.ChargerOperator
import com.elnovia.icsp.utils.LogCatUtil
import com.elnovia.icsp.utils.MapUtils

/**
 * 数据库连接类，用于处理和持久化相关业务
 */
object DBManager {

    // region 站点，充电站，地图相关操作
    /**
     * 查询站点充电站
     *
     * @param maps 查询条件，为空时查询全部
     * @param position 当前位置，用于计算距离
     * @param calcDistance 是否计算距离
     */
    fun findLocale(maps: Map<String, String>?, position: LatLng
                   , calcDistance: Boolean): List<ChargingSite> {
        // A null filter map is treated as an empty one, so every optional condition below is
        // skipped and all sites with a non-empty position come back.
        var thekey = maps
        if (thekey == null) {
            thekey = HashMap()
        }
        val lists = ArrayList<ChargingSite>()

        // The query is an inner select wrapped as derived table "a", so that isfav, which is
        // computed in the inner select, can be filtered in the outer where clause.
        var sql = ("select * from ("
                + "select distinct app_chargingsite.siteid,sitename,longitude,latitude,province,city,district,address,available,total,speed,isappointment"
                + ",mincdprice,maxcdprice,mintcprice,maxtcprice,group_detail_id,group_detail_name"
                + ",abbreviation,paytype,discount,parkingrate_merchant"
        )
        sql += (",(case when APP_FAVORITE.FAVORROWID is not null then '1' else '0' end) isfav,useproperty"
                + ",kccnt,kckxcnt,mccnt,mckxcnt"
                + " from app_chargingsite "
                + " left join APP_FAVORITE on app_chargingsite.siteid=APP_FAVORITE.siteid ")
        // Each placeholder appended to the SQL adds its value to args at the same moment, so the
        // values stay in the same order as the question marks.
        var args = ArrayList<String>()
        if (thekey.containsKey("UIDF")) {
            // The user condition joins the left join's ON clause, not the where clause, so sites
            // the user has not favorited still appear, with isfav '0'. The non-empty
            // latitude/longitude filter is only applied in the else branch.
            sql += " and APP_FAVORITE.UIDF=? where 1=1 "
            args.add(thekey["UIDF"]!!)
        } else {
            sql += " where 1=1 and Latitude!='' and Longitude!='' "
        }

        if (thekey.containsKey("sitename")) {
            sql = sql + " and app_chargingsite.sitename like ? "
            args.add("%" + thekey["sitename"] + "%")
        }
        if (thekey.containsKey("address")) {
            sql = sql + " and app_chargingsite.address like ? "
            args.add("%" + thekey["address"] + "%")
        }
        // One search key is matched against five columns joined by OR and wrapped in parentheses,
        // so it adds five args. For example "abc" adds "%abc%" five times.
        if (thekey.containsKey("searchkey")) {
            sql += " and (app_chargingsite.sitename like ? "
            args.add("%" + thekey["searchkey"] + "%")

            sql += " or app_chargingsite.address like ? "
            args.add("%" + thekey["searchkey"] + "%")

            sql += " or app_chargingsite.province like ? "
            args.add("%" + thekey["searchkey"] + "%")

            sql += " or app_chargingsite.city like ? "
            args.add("%" + thekey["searchkey"] + "%")

            sql += " or app_chargingsite.district like ? )"
            args.add("%" + thekey["searchkey"] + "%")
        }
        // The operator value may be a comma list such as "'G1', G2", which inPlaceholders turns
        // into "?,?" with args G1 and G2.
        if (thekey.containsKey("operator")) {
            val group_detail_id = thekey["operator"] ?: ""
            sql += " and app_chargingsite.group_detail_id in( " + inPlaceholders(group_detail_id, args) + " ) "
        }
        if (thekey.containsKey("available")) {
            sql += " and app_chargingsite.available>? "
            args.add(thekey["available"]!!)
        }
        if (thekey.containsKey("total")) {
            sql += " and app_chargingsite.total>? "
            args.add(thekey["total"]!!)
        }
        if (thekey.containsKey("speed_mc")) {
            sql += " and app_chargingsite.speed like ? "
            args.add("%" + thekey["speed_mc"] + "%")
        }
        if (thekey.containsKey("speed_kc")) {
            sql += " and app_chargingsite.speed like ? "
            args.add("%" + thekey["speed_kc"] + "%")
        }
        if (thekey.containsKey("speed_ck")) {
            sql += " and app_chargingsite.speed like ? "
            args.add("%" + thekey["speed_ck"] + "%")
        }
        // An exact-position filter needs both keys. If only one of them is present, no position
        // condition is added.
        if (thekey.containsKey("Latitude") && thekey.containsKey("Longitude")) {
            sql += " and Latitude=? and Longitude=? "
            args.add(thekey["Latitude"]!!)
            args.add(thekey["Longitude"]!!)
        }
        if (thekey.containsKey("isappointment")) {
            sql += " and app_chargingsite.isappointment=? "
            args.add(thekey["isappointment"]!!)
        }
        if (thekey.containsKey("siteid")) {
            val siteids = thekey["siteid"] ?: ""
            sql += " and app_chargingsite.siteid in(" + inPlaceholders(siteids, args) + ") "
        }
        // The column name is wrapped in double quotes, and each embedded quote is doubled, so the
        // value always ends up as a single quoted identifier. The ORDER BY sits inside the derived
        // table.
        if (thekey.containsKey("orderby")) {
            sql += " order by app_chargingsite.\"" + (thekey["orderby"] ?: "").replace("\"", "\"\"") + "\" "
        }

        // This closes the derived table. Only conditions on its output columns, such as isfav, may
        // follow.
        sql += " )a where 1=1 "
        if (thekey.containsKey("isfav")) {
            sql += " and a.isfav=? "
            args.add(thekey["isfav"]!!)
        }

        val db = DBHelper.getInstance().myReaderDatabase
        val c: Cursor
        // When no filter added a value, null is passed as the selection args.
        if (args.size > 0) {
            val selectionArgs = args.toTypedArray()
            c = db.rawQuery(sql, selectionArgs)
            LogCatUtil.e("sql", sql)
            for (key in selectionArgs) {
                LogCatUtil.e("selectionArgs", key)
            }
        } else {
            c = db.rawQuery(sql, null)
            LogCatUtil.e("sql", sql)
        }

        val t1 = System.currentTimeMillis()
        // rowid is a 1-based ordinal in cursor order, so the third row read gets 3. It is not a
        // database key.
        var rowid = 0
        while (c.moveToNext()) {
            val csite = ChargingSite()
            csite.rowid = ++rowid// 序号
            csite.latitude = c.getString(c.getColumnIndex("latitude"))// 纬度
            csite.longitude = c.getString(c.getColumnIndex("longitude"))// 经度
            csite.city = c.getString(c.getColumnIndex("city"))// 城市
            csite.district = c.getString(c.getColumnIndex("district"))// 城区
            csite.sitename = c.getString(c.getColumnIndex("sitename"))// 场站名称
            csite.siteid = c.getString(c.getColumnIndex("siteid"))// 站点编号
            csite.province = c.getString(c.getColumnIndex("province"))// 省
            csite.address = c.getString(c.getColumnIndex("address"))// 地址
            csite.speed = c.getString(c.getColumnIndex("speed"))// 速度
            csite.isfav = c.getInt(c.getColumnIndex("isfav"))// 是否收藏
            csite.available = c.getInt(c.getColumnIndex("available"))// 空闲枪数
            csite.total = c.getInt(c.getColumnIndex("total"))// 总枪数
            csite.isappointment = c.getString(c.getColumnIndex("isappointment"))// 是否可预约
            csite.mincdprice = c.getString(c.getColumnIndex("mincdprice"))
            csite.maxcdprice = c.getString(c.getColumnIndex("maxcdprice"))
            csite.mintcprice = c.getString(c.getColumnIndex("mintcprice"))
            csite.maxtcprice = c.getString(c.getColumnIndex("maxtcprice"))
            csite.group_detail_id = c.getString(c.getColumnIndex("group_detail_id"))// 场站机构简称编号
            csite.group_detail_name = c.getString(c.getColumnIndex("group_detail_name"))// 场站归属机构中文名称
            csite.abbreviation = c.getString(c.getColumnIndex("abbreviation"))// 场站运营商机构简称
            csite.payType = c.getString(c.getColumnIndex("paytype"))// 支付方式
            csite.discount = c.getString(c.getColumnIndex("discount"))// 折扣优惠
            csite.parkingrate_merchant = c
                    .getString(c.getColumnIndex("parkingrate_merchant"))// 停车费率
            csite.useproperty = c.getString(c.getColumnIndex("useproperty"))
            csite.kccnt = c.getString(c.getColumnIndex("kccnt"))// 快充总枪数
            csite.kckxcnt = c.getString(c.getColumnIndex("kckxcnt"))// 快充空闲枪数
            csite.mccnt = c.getString(c.getColumnIndex("mccnt"))// 慢充总枪数
            csite.mckxcnt = c.getString(c.getColumnIndex("mckxcnt"));// 慢充空闲枪数

            // Distance defaults to 0.0. If calcDistance is false, or the stored coordinates fail
            // to parse, or the conversion or measurement throws, the exception is swallowed and
            // the site keeps 0.0.
            csite.distance = 0.0
            if (calcDistance) {
                try {
                    val tmplatitude = java.lang.Double.parseDouble(csite.latitude) // 纬度
                    val tmplongitude = java.lang.Double.parseDouble(csite.longitude)// 经度
                    var appLocalePosition = LatLng(tmplatitude, tmplongitude)
                    appLocalePosition = MapUtils.convertFromBD(appLocalePosition)
                    // The stored coordinates pass through MapUtils.convertFromBD before AMapUtils
                    // measures the straight line from position. The Float result is widened to
                    // Double.
                    val mdistance = AMapUtils.calculateLineDistance(position,
                            appLocalePosition)
                    csite.distance = mdistance.toDouble()
                } catch (ex: Exception) {

                }

            }
            lists.add(csite)

        }
        // The cursor is closed before the database handle, which is the order followed by every
        // reader in this object.
        c.close()
        db.close()
        LogCatUtil.e("sqllists", "lists===" + lists.size)
        return lists
    }

    /**
     * 将逗号分隔的取值列表转换为 IN 子句的占位符，并把各取值加入参数列表
     */
    private fun inPlaceholders(values: String, args: ArrayList<String>): String {
        // Each comma-separated item is trimmed, stripped of one pair of surrounding single quotes,
        // and dropped if it ends up empty. For example "'a', b,,c" gives a, b and c.
        val items = values.split(",")
                .map { it.trim().removeSurrounding("'") }
                .filter { it.isNotEmpty() }
        // The values are appended to the caller's args at the point where the placeholders go into
        // the SQL string, which keeps them aligned.
        args.addAll(items)
        // Returns one "?" per kept item, for example "?,?,?". An empty or all-blank list gives an
        // empty string and adds no args.
        return items.joinToString(",") { "?" }
    }

    /**
     * 获取运营商列表
     */
    val operatorList: List<ChargerOperator>
        get() {
            val lists = ArrayList<ChargerOperator>()
            // Grouping on all three columns yields one entry per distinct id/name/abbreviation
            // combination. An id stored with two different names appears twice. The list is
            // rebuilt on every property access.
            val sql = "select group_detail_id,group_detail_name,abbreviation from app_chargingsite group by group_detail_id,group_detail_name,abbreviation"
            val db = DBHelper.getInstance().myReaderDatabase
            val c = db
                    .rawQuery(sql, null)
            while (c.moveToNext()) {
                val co = ChargerOperator()
                co.group_detail_id = c.getString(c.getColumnIndex("group_detail_id"))
                co.group_detail_name = c
                        .getString(c.getColumnIndex("group_detail_name"))
                co.abbreviation = c.getString(c.getColumnIndex("abbreviation"))
                lists.add(co)
            }
            c.close()
            db.close()
            return lists
        }

    /**
     * 更新充电站到本地数据库
     *
     * @param cslist 充电站列表
     */
    fun updateSiteInfo(cslist: List<ChargingSite>) {
        // Replaces the entire site table with cslist. An empty list commits an empty table.
        val db = DBHelper.getInstance().myReaderDatabase
        try {
            // This delete runs inside the transaction, so it is part of the rollback below.
            db.beginTransaction() // 开始更新所有充电站
            db.execSQL("delete from app_chargingsite") // 删除充电站

            // If any field marked !! is null, the throw is caught before setTransactionSuccessful.
            // The delete and all inserts of this batch are then rolled back.
            for (site in cslist) {
                val `val` = arrayOf<Any>(site.siteid!!, site.sitename!!, site.longitude!!, site.latitude!!, site.province!!,
                        site.city!!, site.district!!, site.address!!, site.available, site.total,
                        site.speed!!,
                        site.mincdprice!!, site.maxcdprice!!, site.mintcprice!!, site.maxtcprice!!, site.group_detail_id!!,
                        site.group_detail_name!!, site.payType!!, site.abbreviation!!, site.isappointment!!, site.discount!!, site.parkingrate_merchant
                        , site.useproperty!!, site.kccnt, site.kckxcnt, site.mccnt, site.mckxcnt
                )

                db.execSQL(
                        "REPLACE INTO app_chargingsite(siteid,sitename,longitude,latitude,province,city,district,address,available,total,speed,mincdprice,maxcdprice,mintcprice,maxtcprice,group_detail_id,group_detail_name,paytype,abbreviation,isappointment,discount,parkingrate_merchant,useproperty,kccnt,kckxcnt,mccnt,mckxcnt) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        `val`)
            }
            // Only reached when every row was inserted. Without this call, endTransaction rolls
            // back and the previous sites remain.
            db.setTransactionSuccessful()
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            try {
                db.endTransaction()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }
        // The handle is closed whether or not the batch committed, and errors are only printed, so
        // callers cannot tell whether the update took effect.
        db.close()
    }

    /**
     * x is matched against Latitude and y against Longitude, as exact strings.
     */
    fun findLocaleByPosition(x: String, y: String): ChargingSite {
        val db = DBHelper.getInstance().myReaderDatabase
        val csite = ChargingSite()
        val recordset = db.rawQuery(
                "select * from app_chargingsite where Latitude=? and Longitude=?",
                arrayOf<String>(x, y))
        // Only the first matching row is read, and only a subset of columns is filled in. With no
        // match, a fresh ChargingSite with no fields set is returned.
        while (recordset.moveToNext()) {
            csite.city = recordset.getString(recordset.getColumnIndex("city"))
            csite.district = recordset
                    .getString(recordset.getColumnIndex("district"))
            csite.latitude = recordset
                    .getString(recordset.getColumnIndex("latitude"))
            csite.sitename = recordset
                    .getString(recordset.getColumnIndex("sitename"))
            csite.siteid = recordset.getString(recordset.getColumnIndex("siteid"))
            csite.longitude = recordset
                    .getString(recordset.getColumnIndex("longitude"))
            csite.province = recordset
                    .getString(recordset.getColumnIndex("province"))
            csite.address = recordset.getString(recordset.getColumnIndex("address"))
            csite.isappointment = recordset.getString(recordset
                    .getColumnIndex("isappointment"))
            break
        }
        recordset.close()
        db.close()
        return csite

    }

    // endregion

    // region 充电站搜索历史记录
    /**
     * 添加充电站搜索历史记录
     *
     * @param searchkey 搜索关键字
     */
    fun addSearchHistory(searchkey: String) {
        // There is no catch here. An exception from execSQL rolls back through endTransaction and
        // then propagates to the caller.
        val db = DBHelper.getInstance().myReaderDatabase
        db.beginTransaction()
        try {
            db.execSQL(
                    "REPLACE INTO app_searchhistory(searchkey) VALUES(?)", arrayOf<Any>(
                    searchkey))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        db.close()
    }

    /**
     * 清空充电站搜索历史记录
     *
     * @return 是否清空成功
     */
    fun clearnSearchHistory(): Boolean {
        // Returns true only if the delete, the commit and endTransaction all finish without
        // throwing. Any exception closes the handle and returns false.
        val db = DBHelper.getInstance().myReaderDatabase
        var issuccess = false

        try {
            db.beginTransaction()
            try {
                db.execSQL("delete from app_searchhistory")
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            db.close()
            issuccess = true
        } catch (ex: Exception) {
            db.close()
        }

        return issuccess
    }

    /**
     * Plain function that returns the searchHistory property. Its JVM name is changed to
     * searchHistory so it does not clash with the property's generated getSearchHistory getter.
     */
    @JvmName("searchHistory") fun getSearchHistory() = searchHistory
    /**
     * 获取充电站搜索历史记录
     */
    val searchHistory: List<Map<String, Any>>
        get() {
            val list = ArrayList<Map<String, Any>>()
            // No ORDER BY is used, so the entries come back in whatever order the database returns
            // them.
            val sql = "select searchkey from app_searchhistory"
            val db = DBHelper.getInstance().myReaderDatabase
            val c = db
                    .rawQuery(sql, null)
            while (c.moveToNext()) {
                val map = HashMap<String, Any>()
                // Each history row becomes a one-entry map under the key "tv_search_name", reading
                // column 0, the only column selected.
                map["tv_search_name"] = c.getString(0)
                list.add(map)
            }
            c.close()
            db.close()
            return list
        }
    // endregion

    // region 站点收藏

    /**
     * 判断用户是否有收藏
     */
    fun isHasSiteFav(userid: String): Boolean {
        var isHasFav = false
        // A count query always returns exactly one row, so the loop runs once. The result is true
        // when that user has at least one favorite.
        val sql = "select count(FAVORROWID) rowcount from app_favorite where uidf=?"
        val db = DBHelper.getInstance().myReaderDatabase
        val c = db
                .rawQuery(sql, arrayOf(userid))
        while (c.moveToNext()) {
            val recordcount = c.getInt(0)
            if (recordcount > 0) {
                isHasFav = true
            } else {
                isHasFav = false
            }
        }
        c.close()
        db.close()
        return isHasFav
    }

    /**
     * 添加充电站收藏
     */
    fun addChargerSiteFav(userid: String, siteid: String) {
        val db = DBHelper.getInstance().myReaderDatabase
        db.beginTransaction()
        try {
            // Stores the user/site pair as a favorite inside its own transaction. findLocale and
            // siteIsFav read these rows.
            db.execSQL("REPLACE INTO app_favorite(uidf,siteid) VALUES(?,?)",
                    arrayOf<Any>(userid, siteid))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        db.close()
    }

    /**
     * 删除充电站收藏
     */
    fun delChargerSiteFav(userid: String, siteid: String) {
        val db = DBHelper.getInstance().myReaderDatabase
        db.beginTransaction()
        try {
            // Removes only the row matching both user and site. Missing rows are a no-op.
            db.execSQL("delete from app_favorite where uidf=? and siteid=?",
                    arrayOf<Any>(userid, siteid))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        db.close()
    }

    /**
     * 用户是否收藏该充电站
     */
    fun siteIsFav(userid: String, siteid: String): Boolean {
        var issitefav = false

        // An empty user id returns false without opening the database.
        if ("" == userid) {
            return issitefav
        }
        val sql = "select count(siteid) isfav from app_favorite where uidf=? and siteid=?"
        var i = 0
        val db = DBHelper.getInstance().myReaderDatabase
        val c = db
                .rawQuery(sql, arrayOf(userid, siteid))

        while (c.moveToNext()) {
            // The count is read by its alias isfav. Any value above zero means the pair is
            // favorited.
            val isfav = c.getInt(c.getColumnIndex("isfav"))
            i = isfav
            break
        }
        c.close()
        db.close()
        if (i > 0) {
            issitefav = true
        }
        return issitefav

    }

    // endregion

    // region 用户消息列表

    /**
     * 更新用户消息到本地数据库
     */
    fun updateMessage(mlist: List<UserMessage>, userid: Long) {
        // Writes the whole message batch in one transaction keyed by the given userid. If any
        // message has a null title, time, end time or content, the !! throws, the exception is
        // printed, nothing from the batch is committed, and endTransaction still runs.
        val db = DBHelper.getInstance().myReaderDatabase
        try {
            db.beginTransaction()
            for (i in mlist.indices) {
                val msg = mlist[i]
                msg.messageid
                val vals = arrayOf<Any>(msg.messageid,
                        userid, msg.messagetitle!!, // messagetitle
                        msg.messagetime!!, // messagetime
                        msg.messagetype, // messagetype
                        msg.messageendtime!!, // messageendtime
                        msg.messagecontent!!// messagecontent
                )
                db.execSQL(
                        "REPLACE INTO app_message(messageid,userid,messagetitle,messagetime,messagetype,messageendtime,messagecontent) VALUES(?,?,?,?,?,?,?)",
                        vals)
            }
            // Reached only after every message in mlist was written. An empty list commits
            // nothing.
            db.setTransactionSuccessful()
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            db.endTransaction()
        }
        db.close()
    }

    /**
     * 标记消息为已读
     */
    fun SetMessageReaded(messageid: Int, account: String) {
        val db = DBHelper.getInstance().myReaderDatabase
        try {
            // Runs without a transaction. The update matches on both messageid and the account
            // string against userid, and failures are only printed.
            db.execSQL(
                    "update app_message set isreaded=1 where messageid=? and userid=?",
                    arrayOf<Any>(messageid, account))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        db.close()
    }

    /**
     * 获取用户消息
     * @param messagetype 消息类型，为2时不按类型筛选
     */
    fun getMessages(userid: String, messagetype: Int): List<UserMessage> {
        val lists = ArrayList<UserMessage>()
        var sql = "select * from app_message where userid=? order by messagetime desc"
        // A messagetype of 2 keeps the query unfiltered. Any other value is appended as an integer
        // literal, so 1 gives "and messagetype=1". The user id stays a bound argument.
        if (messagetype != 2) {
            sql = "select * from app_message where userid=? and messagetype="+messagetype +
                    " order by messagetime desc"
        }
        val db = DBHelper.getInstance().myReaderDatabase
        val recordset = db
                .rawQuery(sql, arrayOf(userid))
        while (recordset.moveToNext()) {
            val msg = UserMessage()
            // userid is read as a long and stored on the message as its decimal string.
            msg.account = recordset.getLong(recordset.getColumnIndex("userid")).toString()
            msg.isreaded = recordset.getInt(recordset.getColumnIndex("isreaded"))
            msg.messagecontent = recordset.getString(recordset
                    .getColumnIndex("messagecontent"))
            msg.messageendtime = recordset.getString(recordset
                    .getColumnIndex("messageendtime"))
            msg.messageid = recordset.getInt(recordset.getColumnIndex("messageid"))
            msg.messagetime = recordset.getString(recordset
                    .getColumnIndex("messagetime"))
            msg.messagetitle = recordset.getString(recordset
                    .getColumnIndex("messagetitle"))
            msg.messagetype = recordset.getInt(recordset.getColumnIndex("messagetype"))
            lists.add(msg)
        }

        recordset.close()
        db.close()
        return lists
    }

    /**
     * 获取用户未读消息条数
     * @param messagetype 消息类型，为2时不按类型筛选
     */
    fun getUnreadMessagesCount(userid: String, messagetype: Int): Int {
        // Same rule for 2 as in getMessages, restricted to rows with isreaded=0. For example,
        // messagetype 0 counts only unread type-0 messages for that user.
        var sql = "select count(*) as count from app_message where isreaded=0 and  userid=?" +
                " order by messagetime desc"
        if (messagetype != 2) {
            sql = "select count(*) as count from app_message where isreaded=0 and userid=?" +
                    " and messagetype=" + messagetype + " order by messagetime desc"
        }
        val db = DBHelper.getInstance().myReaderDatabase
        val recordset = db.rawQuery(sql, arrayOf(userid))
        var recordcount = 0
        while (recordset.moveToNext()) {
            // The aggregate returns one row, read by the alias "count". If there are no rows, the
            // method returns 0.
            recordcount = recordset.getInt(recordset.getColumnIndex("count"))
        }
        recordset.close()
        db.close()
        return recordcount
    }
    // endregion

}
