/*
 * Binds a list of ChargingSite records into rows of map_item_site, one row per list element.
 * getView fills each row's name, address, charging and parking prices, tag views, payment methods,
 * operator and distance, then attaches two click handlers that capture that row's site. Distance
 * runs from the position given to the constructor to the site's coordinates after
 * Activity_Control.convertFromBD, and is also written back into the site object. Taps pass data to
 * the next screen partly through MyApp.instance.addMap entries and partly through Intent extras,
 * so the target screens must read both.
 */
package com.elnovia.icsp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.NaviLatLng;
import com.elnovia.icsp.R;
import com.elnovia.icsp.base.MyApp;
import com.elnovia.icsp.beans.ChargingSite;
import com.elnovia.icsp.charger.Activity_ChargerSiteInfo;
import com.elnovia.icsp.map.Activity_AMap_NAVI;
import com.elnovia.icsp.tools.util.SPUtil;
import com.elnovia.icsp.utils.Activity_Control;
import com.elnovia.icsp.utils.NewUtils;

import java.util.List;

public class SiteInforAdapter extends BaseAdapter {
	
	Context mContext;
	List<ChargingSite> mlists;
	//默认经纬度
	private double positionLon = 113.324587;
	private double positionLat = 23.106487;
	/**
	 * Scratch coordinates overwritten on every getView call; enNodeX receives the latitude and
	 * enNodeY the longitude.
	 */
	private double enNodeX;
	private double enNodeY;
	private int chargercount;
	private int chargerfreecount;

    
	/**
	 * The position is used as the start point for distances, navigation and the detail screen. The
	 * detail screen gets each row's own site counts, not these.
	 */
	public SiteInforAdapter(Context contxt, List<ChargingSite> lists, double positionLon, double positionLat, int count, int freecount){
		mContext = contxt;
		mlists = lists;
		this.positionLon = positionLon;
		this.positionLat = positionLat;
		this.chargercount = count;
		this.chargerfreecount = freecount;
	}
	


	@Override
	public int getCount() {
		// The list is kept by reference from the constructor, so the row count follows whatever
		// the caller later puts in it.
		return mlists.size();
	}

	@Override
	public Object getItem(int position) {
		return mlists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id does not stay with a site if the list is
		// reordered.
		return position;
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder ;
		// A row is inflated and its child views looked up only once; the ViewHolder stored as the
		// tag lets recycled rows skip findViewById.
		if(convertView==null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.map_item_site, null);
			viewHolder = new ViewHolder();
			viewHolder.tv_chargername = (TextView)convertView.findViewById(R.id.tv_chargername);
			viewHolder.tv_address = (TextView)convertView.findViewById(R.id.tv_address);
			viewHolder.tv_charger_price = (TextView)convertView.findViewById(R.id.tv_charger_price);
			viewHolder.tv_park_price = (TextView)convertView.findViewById(R.id.tv_park_price);
			viewHolder.tv_paytype = (TextView)convertView.findViewById(R.id.tv_paytype);
			viewHolder.tv_operator_name = (TextView)convertView.findViewById(R.id.tv_operator_name);
			viewHolder.tv_distance = (TextView)convertView.findViewById(R.id.tv_distance);
			viewHolder.btn_bespeak = (TextView)convertView.findViewById(R.id.btn_bespeak);
			viewHolder.rlayout_simpleInfo = (RelativeLayout)convertView.findViewById(R.id.rlayout_simpleInfo);
			viewHolder.rlayout_naiv = (RelativeLayout)convertView.findViewById(R.id.rlayout_naiv);
			viewHolder.tv_abbreviation = (TextView)convertView.findViewById(R.id.tv_abbreviation);
			viewHolder.tv_useproperty = (TextView)convertView.findViewById(R.id.tv_useproperty);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		final ChargingSite chargingSite = mlists.get(position);
		//电站名称
		viewHolder.tv_chargername.setText("".equals(chargingSite.getSitename())?"未知":chargingSite.getSitename());
		viewHolder.tv_address.setText(chargingSite.getDistrict() + " " + chargingSite.getAddress());
		
		//电费价格
		if(chargingSite.getMincdprice().equalsIgnoreCase(chargingSite.getMaxcdprice())){
			String minpriceStr = chargingSite.getMincdprice();
			if(Activity_Control.isFloatNum(minpriceStr)){
				viewHolder.tv_charger_price.setText(minpriceStr);
				viewHolder.tv_charger_price.setVisibility(View.VISIBLE);
			}else {
				viewHolder.tv_charger_price.setVisibility(View.INVISIBLE);
			}
			
		}else{
			String minpriceStr = chargingSite.getMincdprice();
			String maxpriceStr = chargingSite.getMaxcdprice();
			if(Activity_Control.isFloatNum(minpriceStr) && Activity_Control.isFloatNum(maxpriceStr)){
				viewHolder.tv_charger_price.setText(minpriceStr + "-" + maxpriceStr);
				viewHolder.tv_charger_price.setVisibility(View.VISIBLE);
			}else {
				viewHolder.tv_charger_price.setVisibility(View.INVISIBLE);
			}
		}
		
		//停车场价格
		NewUtils newUtils = new NewUtils();
		newUtils.setTCPriceFun(chargingSite.getMaxtcprice(), viewHolder.tv_park_price);
		
		//小区与否
		newUtils.setChargingSiteTagFun(chargingSite, viewHolder.tv_abbreviation, viewHolder.tv_useproperty);
		
		//支付方式
		viewHolder.tv_paytype.setVisibility(View.GONE);
		if(!"".equals(chargingSite.getPayType()) && chargingSite.getPayType() != null){
			// Codes are comma-separated; 1, 2 and 3 map to labels joined by a single backslash and
			// other codes are skipped, so 1,3 becomes APP\现金 and 4 alone leaves the view hidden.
			String[] paytype = chargingSite.getPayType().split(",");
			String pt = "";
			for (String s : paytype) {
				switch (Integer.valueOf(s)) {
				case 1:
					if("".equals(pt)){
						pt = pt + "APP";
					}else{
						pt = pt + "\\APP";
					}
					break;
				case 2:
					if("".equals(pt)){
						pt = pt + "充电卡";
					}else{
						pt = pt + "\\充电卡";
					}
					break;
				case 3:
					if("".equals(pt)){
						pt = pt + "现金";
					}else{
						pt = pt + "\\现金";
					}
					break;
				default:
					break;
				}
			}
			if(!"".equals(pt)){
				viewHolder.tv_paytype.setVisibility(View.VISIBLE);
				viewHolder.tv_paytype.setText("支付方式：" + pt);
			}
		}
		
			//运营商
			if("".equals(chargingSite.getGroup_detail_name())){
				viewHolder.tv_operator_name.setVisibility(View.GONE);
			}else{
				viewHolder.tv_operator_name.setVisibility(View.VISIBLE);
				viewHolder.tv_operator_name.setText("运营商：" + chargingSite.getGroup_detail_name());
			}
			
			//百度地图坐标转的系坐标
			enNodeX = Double.valueOf(chargingSite.getLatitude());
			enNodeY = Double.valueOf(chargingSite.getLongitude());
			LatLng startLatlng = new LatLng(positionLat, positionLon);
			LatLng endLatlng = new LatLng(enNodeX, enNodeY);
			endLatlng = Activity_Control.convertFromBD(endLatlng);
			
			//电站至当前位置距离
			double mDistance = AMapUtils.calculateLineDistance(startLatlng, endLatlng);
			// Drawing the row stores the distance in the list's own site object as a side effect.
			chargingSite.setDistance(mDistance);
			// Above 1000 metres the value is shown in kilometres, e.g. 1534 becomes
			// getDecimalFormat(1.534) followed by 公里; exactly 1000 still shows in metres.
			if(mDistance > 1000){
				viewHolder.tv_distance.setText(Activity_Control.getDecimalFormat((mDistance/1000)) + "公里");
			}else {
				viewHolder.tv_distance.setText(Activity_Control.getDecimalFormat(mDistance) + "米");
			}
			
			//是否允许预约
			if("yes".equalsIgnoreCase(mContext.getResources().getString(R.string.display_mybespeak))){
				if(!"0".equals(chargingSite.getIsappointment()) && !"".equals(chargingSite.getIsappointment())){
					viewHolder.btn_bespeak.setVisibility(View.VISIBLE);
				}else {
					viewHolder.btn_bespeak.setVisibility(View.GONE);
				}
			}
		
		// Listeners are set on every bind so a recycled row always acts on its current site,
		// captured as the final chargingSite.
		viewHolder.rlayout_simpleInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoChargerSiteInfo(false, chargingSite);
			}
		});
		
		viewHolder.rlayout_naiv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The start is the constructor position unconverted; the end is the site converted
				// as in the distance step. Both go into MyApp's map under slatlng and elatlng
				// before the navigation screen starts.
				NaviLatLng slatLng = new NaviLatLng(positionLat,positionLon);
				LatLng ll = new LatLng(Double.valueOf(chargingSite.getLatitude()), Double.valueOf(chargingSite.getLongitude()));
				ll = Activity_Control.convertFromBD(ll);
				NaviLatLng latLng = new NaviLatLng(ll.latitude,ll.longitude);
				MyApp.instance.addMap("slatlng", slatLng);
				MyApp.instance.addMap("elatlng", latLng);
				Intent intent = new Intent();
				intent.setClass(mContext, Activity_AMap_NAVI.class);
				mContext.startActivity(intent);
			}
		});
		
		return convertView;
	}
	
	/**
	 * The site itself travels through MyApp's map under siteinfo, not the bundle; the bundle
	 * carries the start position, this site's total and available counts, the stored ischarging
	 * flag with false as default, and isbespeak, which the only caller here sets to false.
	 * FLAG_ACTIVITY_CLEAR_TOP closes screens stacked above a running detail screen instead of
	 * adding another on top.
	 */
	private void gotoChargerSiteInfo(boolean isbespeak, ChargingSite mCurrentSite){
		Intent intent = new Intent();
		Bundle mBundle = new Bundle();
		MyApp.instance.addMap("siteinfo", mCurrentSite);
		mBundle.putDouble("positionLon",positionLon);
		mBundle.putDouble("positionLat", positionLat);
		mBundle.putInt("chargercount", mCurrentSite.getTotal());
		mBundle.putInt("chargerfreecount", mCurrentSite.getAvailable());
		mBundle.putBoolean("ischarging", (Boolean)SPUtil.INSTANCE.get(MyApp.instance.getApplicationContext(), "ischarging", false, SPUtil.INSTANCE.getChargestatus()));
		mBundle.putBoolean("isbespeak" , isbespeak);
		intent.putExtras(mBundle);
		intent.setClass(mContext, Activity_ChargerSiteInfo.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mContext.startActivity(intent);
	}
	
	
	/**
	 * Cached child views of one row, filled on inflation and reused through the row's tag.
	 */
	class ViewHolder{
		TextView tv_chargername;
		TextView tv_devusecount;
		TextView tv_devfreecount;
		TextView tv_address;
		TextView tv_charger_price;
		TextView tv_park_price;
		TextView tv_paytype;
		TextView tv_operator_name;
		TextView tv_distance;
		TextView btn_bespeak;
		RelativeLayout rlayout_simpleInfo;
		RelativeLayout rlayout_naiv;
		TextView tv_abbreviation;
		TextView tv_useproperty;
	}
}
