/*
 * Static helpers for reading server replies, formatting numbers and converting map coordinates.
 * analysisJSONList checks the reply's response code and result flag, then hands the array stored
 * under the given key to JsonTool.getJSONString2List. The other helpers test float parsing, format
 * doubles to one or two decimals, and convert Baidu points to the map SDK's coordinates.
 */
package com.elnovia.icsp.utils;

import android.util.Log;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.elnovia.icsp.base.MyApp;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Control {
	/**
	 * @param jsonArray          要解析的json字符串
	 * @param key                解析的关区分key
	 * @param calss              要解析成类的Class（反射）
	 */
	public static <T> List<T> analysisJSONList(String jsonArray, String key, Class<T> calss) {
		if (!"".equals(jsonArray)) {
			try {
				// Starts at 1, so a reply with neither respCode nor respcode counts as success. If
				// both keys exist, the lowercase one wins because it is read second.
				int respcode = 1;
				JSONObject jsonresult = new JSONObject(jsonArray);
				if (jsonresult.has("respCode")) {
					respcode = jsonresult.getInt("respCode");
				}
				if (jsonresult.has("respcode")) {
					respcode = jsonresult.getInt("respcode");
				}
				// Codes other than 1 and 3 return null and show no message.
				switch (respcode) {
				case 1:
					boolean isSuccess_q = jsonresult.getBoolean("result");
					if (isSuccess_q) {
						// When result is true but the key is absent, the switch breaks and null is
						// returned.
						if (jsonresult.has(key)) {
							return JsonTool.getJSONString2List(jsonresult.getString(key), calss);
						}
					} else {
						ToastUtils.INSTANCE.toast(jsonresult.getString("resultmsg"));
					}
					break;
				case 3:
					ToastUtils.INSTANCE.toast(jsonresult.getString("resultmsg"));
					break;
				}
			} catch (JSONException e) {
				Log.e("Activity_Control", "analysisJSONList: cannot parse reply", e);
			}
		}
		// Null covers several cases: empty input, a parse error, a false result, a missing key,
		// and any other code.
		return null;

	}

	public static boolean isFloatNum(String str) {
		boolean num = true;
		try {
			// A null string throws, so null gives false.
			Float.valueOf(str);
		} catch (Exception e) {
			num = false;
		}
		return num;
	}

	public static String getDecimalFormat2(double number) {
		String price;
		try {
			// Keeps at least one integer digit and exactly two decimals. With the default
			// half-even rounding, 3.456 becomes "3.46".
			price = new DecimalFormat("####0.00").format(number);
		} catch (Exception e) {
			price = "";
		}
		return price;
	}
	public static String getDecimalFormat(double number) {
		String price;
		try {
			price = new DecimalFormat("####0.0").format(number);
		} catch (Exception e) {
			price = "";
		}
		return price;
	}
	public static LatLng convertFromBD(LatLng currentPoint) {
		// The converter holds its source type and point as state, so from and coord must both be
		// set before convert.
		CoordinateConverter converter = new CoordinateConverter(MyApp.instance.getApplicationContext());
		converter.from(CoordinateConverter.CoordType.BAIDU);
		converter.coord(currentPoint);
		return converter.convert();
	}
}
