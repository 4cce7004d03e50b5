/*
 * Wraps one charging site as a clustering point: it carries the map position used for clustering,
 * a title, an index and the ChargingSite object.
 */
package com.elnovia.icsp.map;

import com.amap.api.maps.model.LatLng;
import com.elnovia.icsp.beans.ChargingSite;

/**
 * 聚合对应的每个点的类
 *
 */

public class RegionItem implements ClusterItem {
    private LatLng mLatLng;
    private String mTitle;
    private int mIndex;
    /**
     * The site this point stands for, which is returned unchanged by getchar.
     */
    ChargingSite chargingSite;
    /**
     * 每个Marker点，包含Marker点坐标以及对应的充电站
     *
     * @param latLng 经度纬度
     * @param title  标题
     * @param index  位置标识 需不唯一 为2级页面需要匹配点
     */
    public RegionItem(LatLng latLng, String title, int index,ChargingSite chargingSite) {
        mLatLng = latLng;
        mTitle = title;
        mIndex = index;
        this.chargingSite = chargingSite;
    }

    @Override
    public LatLng getPosition() {
        return mLatLng;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * The index is stored as given, and the constructor does not check it for uniqueness.
     */
    public int getmIndex() {
        return mIndex;
    }

    public ChargingSite getchar(){
        return chargingSite;
    }
}
