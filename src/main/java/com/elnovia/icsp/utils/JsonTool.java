package com.elnovia.icsp.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json字符串转换成Map
 * 
 *
 *
 */
public class JsonTool {

	private static Gson gson = new Gson();

	/**
	 * Expects an array of objects whose values are all arrays of objects. Returns whatever was
	 * collected before a JSONException.
	 */
	public static Map<String, List<JSONObject>> get(String jsonString) {
		Map<String, List<JSONObject>> map = new HashMap<String, List<JSONObject>>();
		Iterator<String> iterator;
		try {
			JSONArray j = new JSONArray(jsonString);
			for (int i = 0; i < j.length(); i++) {
				JSONObject j1 = (JSONObject) j.get(i);
				iterator = j1.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					// Each key gets its own list. A later element with the same key replaces the
					// earlier list.
					List<JSONObject> mlist = new ArrayList<JSONObject>();
					JSONArray jArray = j1.getJSONArray(key);
					for (int k = 0; k < jArray.length(); k++) {
						JSONObject obj = (JSONObject) jArray.get(k);
						mlist.add(obj);
						// The put runs only inside this loop, so a key whose array is empty is
						// left out of the map.
						map.put(key, mlist);

					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * 从json字符串生成对象
	 * 
	 * @param jsonString
	 * @param cls
	 * @return
	 */
	public static <T> T getObject(String jsonString, Class<T> cls) {
		T t = null;
		try {
			if (CommUtil.INSTANCE.isNull(jsonString)) {
				t = null;
			} else {
				// The outer array is unwrapped, so a one-element array parses as its single object.
				// Nested arrays and string values are left intact.
				if (jsonString.startsWith("[")) {
					t = gson.fromJson(new JsonParser().parse(jsonString).getAsJsonArray().get(0), cls);
				} else {
					t = gson.fromJson(jsonString, cls);
				}
				
			}
		} catch (Exception e) {
			System.out.println("发生异常：" + e.getMessage());
			Log.e("", "=========jsonString===" + jsonString + "==cls=" + cls);
			e.printStackTrace();
		}
		return t;
	}

	/**
	 * 从json字符串中返回指定键的值
	 * 
	 * @param jsonString
	 * @param value
	 * @return
	 */
	public static String getValue(String jsonString, String value) {
		String str = null;
		try {
			JSONObject j = new JSONObject(jsonString);
			str = j.getString(value);
		} catch (JSONException e) {
			str = null;
		}
		return str;
	}

	/**
	 * A failing element adds null rather than stopping. A JSONException keeps only the elements
	 * added before it.
	 */
	public static <T> List<T> getJSONString2List(String jsonString, Class<T> cls) {
		List<T> list = new ArrayList<T>();
		try {
			JSONArray JArray = new JSONArray(jsonString);
			for (int i = 0; i < JArray.length(); i++) {
				String str = JArray.getJSONObject(i).toString();
				list.add(getObject(str, cls));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
