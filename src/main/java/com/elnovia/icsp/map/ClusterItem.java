package com.elnovia.icsp.map;

import com.amap.api.maps.model.LatLng;

/**
 * 聚合中每个item需要实现该接口
 *
 */

public interface ClusterItem {
	/**
	 * 获取ClusterItem中的位置信息
	 * */
	public LatLng getPosition();

}
