/*
 * Lists points of interest within 2000 metres of a given position, searched by one keyword
 * category at a time. newInstance stores the position as arguments, and onCreate converts it with
 * Activity_Control.convertFromBD into lp, which must exist before onCreateView builds the list
 * adapter and runs the first search for 餐饮. Each tap on one of the five category layouts starts a
 * new asynchronous search. onPoiSearched shows a result only when its query equals the latest one
 * kept in query.
 */
package com.elnovia.icsp.charger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.elnovia.icsp.R;
import com.elnovia.icsp.utils.Activity_Control;
import com.elnovia.icsp.utils.ToastUtils;

import java.util.List;

public class Activity_ChargerSiteInfo_Nearby extends Fragment implements View.OnClickListener, PoiSearch.OnPoiSearchListener{
	private double positionLat;
	private double positionLon;
	private LatLonPoint lp;
	private View view;
	private LinearLayout llayout_sitenearby_cate;
	private LinearLayout llayout_sitenearby_hotel;
	private LinearLayout llayout_sitenearby_spots;
	private LinearLayout llayout_sitenearby_bank;
	private LinearLayout llayout_sitenearby_arder;
	private ListView lv_nearbylists;
	
	//POi
	private SearchPOIResultListAdapter spoirListAdapter;
	private PoiSearch poiSearch;
    private PoiResult poiResult; // poi返回的结果
    /**
     * Replaced on every search; onPoiSearched compares each reply against it so a reply to an
     * earlier tap is dropped.
     */
    private PoiSearch.Query query;// Poi查询条件类
    private List<PoiItem> poiItems;// poi数据

	public static Activity_ChargerSiteInfo_Nearby newInstance(double pLat, double pLon) {
		Activity_ChargerSiteInfo_Nearby fragment = new Activity_ChargerSiteInfo_Nearby();
		Bundle bundle = new Bundle();
		bundle.putDouble("pLat", pLat);
		bundle.putDouble("pLon", pLon);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments lp stays null, so loadNearnyPOIinfo starts no search and the list
		// stays empty.
		if (getArguments() != null) {
			LatLng ll = new LatLng(getArguments().getDouble("pLat"), getArguments().getDouble("pLon"));
			ll = Activity_Control.convertFromBD(ll);
			this.positionLat = ll.latitude;
			this.positionLon = ll.longitude;
			this.lp = new LatLonPoint(positionLat, positionLon);
		}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.activity_siteinfo_nearby, container, false);
        initView();
        initData();
        return view;
    }

    private void initView() {
    	llayout_sitenearby_cate = (LinearLayout)view.findViewById(R.id.llayout_sitenearby_cate);
    	llayout_sitenearby_hotel = (LinearLayout)view.findViewById(R.id.llayout_sitenearby_hotel);
    	llayout_sitenearby_spots = (LinearLayout)view.findViewById(R.id.llayout_sitenearby_spots);
    	llayout_sitenearby_bank = (LinearLayout)view.findViewById(R.id.llayout_sitenearby_bank);
    	llayout_sitenearby_arder = (LinearLayout)view.findViewById(R.id.llayout_sitenearby_arder);
    	llayout_sitenearby_cate.setOnClickListener(this);
    	llayout_sitenearby_hotel.setOnClickListener(this);
    	llayout_sitenearby_spots.setOnClickListener(this);
    	llayout_sitenearby_bank.setOnClickListener(this);
    	llayout_sitenearby_arder.setOnClickListener(this);
    	lv_nearbylists = (ListView)view.findViewById(R.id.lv_nearbylists);
    	// The adapter receives lp, already set by onCreate, and starts with null data so the list
    	// is bound before any result arrives.
    	spoirListAdapter = new SearchPOIResultListAdapter(getActivity(), lp);
    	lv_nearbylists.setAdapter(spoirListAdapter);
    	spoirListAdapter.updateListData(null);
	}
    
    private void initData(){
    	loadNearnyPOIinfo("餐饮");
	}

	private void loadNearnyPOIinfo(String keyworld){
        // The keyword is the second argument, with empty query text and city; only the first page
        // of up to 20 items is requested.
        query = new PoiSearch.Query("",keyworld, "");
        query.setPageSize(20);// 设置每页最多返回多少条poiitem
        query.setPageNum(0);// 设置查第一页

		if (lp != null) {
            poiSearch = new PoiSearch(getActivity(), query);
            poiSearch.setOnPoiSearchListener(this);
            // Limits results to a 2000-metre circle around lp; the final true asks AMap to sort
            // them by distance.
            poiSearch.setBound(new PoiSearch.SearchBound(lp, 2000, true));
            poiSearch.searchPOIAsyn();
        }
	}


	@Override
	public void onClick(View v) {
		// Each layout id maps to a fixed keyword; the keyword follows the case, not the id's name,
		// e.g. llayout_sitenearby_bank searches 停车场.
		switch (v.getId()) {
		case R.id.llayout_sitenearby_arder:
			loadNearnyPOIinfo("休闲");
			break;
		case R.id.llayout_sitenearby_bank:
			loadNearnyPOIinfo("停车场");
			break;
		case R.id.llayout_sitenearby_cate:
			loadNearnyPOIinfo("餐饮");
			break;
		case R.id.llayout_sitenearby_hotel:
			loadNearnyPOIinfo("酒店");
			break;
		case R.id.llayout_sitenearby_spots:
			loadNearnyPOIinfo("景点");
			break;
		default:
			break;
		}
	}


	@Override
	public void onPoiItemSearched(PoiItem arg0, int arg1) {
		
	}

	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		// Only code 1000 leads to reading the result; 27 and 32 have their own messages and any
		// other code is shown appended to the error text.
		if (rCode == 1000) {
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                // A reply for an older query leaves the list unchanged and shows no message.
                if (result.getQuery().equals(query)) {// 是否是同一条
                	poiResult = result;
                    poiItems = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
                    // An empty page empties the list and says so.
                    spoirListAdapter.updateListData(poiItems);
                    if (poiItems==null || poiItems.size()==0) {
                    	ToastUtils.INSTANCE.toast("周边没找到结果");
					}
                }
            } else {
                // A null result, or one without its query, is reported as finding nothing.
                ToastUtils.INSTANCE.toast("周边没找到结果");
            }
        } else if (rCode == 27) {
        	ToastUtils.INSTANCE.toast("网络异常，请稍后再试");
        } else if (rCode == 32) {
        	ToastUtils.INSTANCE.toast("周边没找到结果");
        } else {
        	ToastUtils.INSTANCE.toast("发生异常"+rCode);
        }
		
	}
}
