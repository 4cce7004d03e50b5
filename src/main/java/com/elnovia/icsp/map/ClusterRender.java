package com.elnovia.icsp.map;

import android.graphics.drawable.Drawable;

/**
 * 点聚合渲染
 *
 */
public interface ClusterRender {
	/**
	 * 聚合后所要显示的图标。
	 *
	 * @param clusterNum 聚合时所包含的点的数量
	 * @return
	 */
	Drawable getDrawAble(int clusterNum);
}
