// Stand-in for AMap's com.amap.api.services.poisearch.PoiSearch (AMap search SDK). The POI server
// here is the data file com/amap/api/services/poi.json on the class path (points around Shenzhen
// Futian, GCJ-02). searchPOIAsyn keeps the points whose title or type description holds the
// query's keyword and whose type description or type code holds its category (an empty one
// matches all), within the bound's radius of its centre; it sorts them by distance when the bound
// asks for it, cuts the page (pageNum counts from 0) and answers on the main looper through
// onPoiSearched(result, 1000), 1000 being AMap's success code.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
	public static final int SUCCESS = 1000;
	private static final String DATA = "/com/amap/api/services/poi.json";

	private Query query;
	private SearchBound bound;
	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void searchPOIAsyn() {
		final Query q = query;
		final SearchBound b = bound;
		final PoiResult result = search(q, b);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onPoiSearched(result, SUCCESS);
				}
			}
		});
	}

	private static PoiResult search(Query q, SearchBound b) {
		List<PoiItem> found = new ArrayList<PoiItem>();
		for (PoiItem item : loadAll()) {
			if (!contains(q.getQueryString(), item.getTitle()) && !contains(q.getQueryString(), item.getTypeDes())) {
				continue;
			}
			if (!contains(q.getCategory(), item.getTypeDes()) && !contains(q.getCategory(), item.getTypeCode())) {
				continue;
			}
			if (b != null) {
				int distance = (int) Math.round(distance(b.getCenter(), item.getLatLonPoint()));
				if (distance > b.getRange()) {
					continue;
				}
				item.setDistance(distance);
			}
			found.add(item);
		}
		if (b != null && b.isDistanceSort()) {
			Collections.sort(found, new Comparator<PoiItem>() {
				@Override
				public int compare(PoiItem a, PoiItem c) {
					return a.getDistance() - c.getDistance();
				}
			});
		}
		int size = q.getPageSize();
		int from = Math.min(found.size(), q.getPageNum() * size);
		int to = Math.min(found.size(), from + size);
		return new PoiResult(q, new ArrayList<PoiItem>(found.subList(from, to)));
	}

	/** An empty or null word matches everything. */
	private static boolean contains(String word, String text) {
		return word == null || word.length() == 0 || (text != null && text.contains(word));
	}

	private static double distance(LatLonPoint a, LatLonPoint b) {
		return AMapUtils.calculateLineDistance(new LatLng(a.getLatitude(), a.getLongitude()), new LatLng(b.getLatitude(), b.getLongitude()));
	}

	private static List<PoiItem> loadAll() {
		List<PoiItem> items = new ArrayList<PoiItem>();
		try {
			InputStream in = PoiSearch.class.getResourceAsStream(DATA);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
			in.close();
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				PoiItem item = new PoiItem(o.getString("id"),
						new LatLonPoint(o.getDouble("latitude"), o.getDouble("longitude")),
						o.getString("title"), o.getString("snippet"));
				item.setTypeDes(o.getString("typeDes"));
				item.setTypeCode(o.getString("typeCode"));
				item.setTel(o.getString("tel"));
				item.setBusinessArea(o.getString("businessArea"));
				items.add(item);
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("cannot read " + DATA, e);
		}
		return items;
	}

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemSearched(PoiItem item, int rCode);
	}

	public static class Query {
		private final String queryString;
		private final String category;
		private final String city;
		private int pageSize = 20;
		private int pageNum;

		/** A keyword, a category (type description or type code) and a city; each may be "". */
		public Query(String query, String ctgr, String city) {
			this.queryString = query;
			this.category = ctgr;
			this.city = city;
		}

		public String getQueryString() {
			return queryString;
		}

		public String getCategory() {
			return category;
		}

		public String getCity() {
			return city;
		}

		public int getPageSize() {
			return pageSize;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public int getPageNum() {
			return pageNum;
		}

		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}
	}

	public static class SearchBound {
		private final LatLonPoint center;
		private final int range;
		private final boolean distanceSort;

		public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
			this.center = center;
			this.range = radiusInMeters;
			this.distanceSort = isDistanceSort;
		}

		public LatLonPoint getCenter() {
			return center;
		}

		public int getRange() {
			return range;
		}

		public boolean isDistanceSort() {
			return distanceSort;
		}
	}
}
