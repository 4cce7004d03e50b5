// Stand-in for AMap's com.amap.api.navi.enums.NaviType (AMap navigation SDK): the argument of
// AMapNavi.startNavi.
package com.amap.api.navi.enums;

public class NaviType {
	public static final int GPS = 1;
	public static final int EMULATOR = 2;
}
