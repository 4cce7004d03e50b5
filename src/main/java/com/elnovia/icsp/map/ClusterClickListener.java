package com.elnovia.icsp.map;

import com.amap.api.maps.model.Marker;

import java.util.List;

/**
 * 点聚合单击事件
 *
 */

public interface ClusterClickListener {
	/**
	 * 单击事件回调
	 * @param marker
	 * @param clusterItems
	 */
	void onClick(Marker marker, List<ClusterItem> clusterItems);
}
