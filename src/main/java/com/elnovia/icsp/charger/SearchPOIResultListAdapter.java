/*
 * Adapter that renders map POI search results as rows showing number, name, address with business
 * area, distance, type and phone. A row's navigation area puts the start point given at
 * construction and that row's coordinates into MyApp's shared map under "slatlng" and "elatlng",
 * then opens Activity_AMap_NAVI. A row's phone area opens a confirmation dialog whose call button
 * dials with ACTION_CALL. updateListData swaps in a new result list and redraws the list.
 */
package com.elnovia.icsp.charger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.elnovia.icsp.R;
import com.elnovia.icsp.base.MyApp;
import com.elnovia.icsp.map.Activity_AMap_NAVI;

import java.util.ArrayList;
import java.util.List;

public class SearchPOIResultListAdapter extends BaseAdapter {
	private LayoutInflater mInflater; //得到一个LayoutInfalter对象用来导入布局  
	private List<PoiItem> poiItems;
	private Context context ;
	private NaviLatLng nLatLng;
	/**
	 * 构造函数
	 * @param context
	 */
	public SearchPOIResultListAdapter(Context context,LatLonPoint llp) {
		this.mInflater = LayoutInflater.from(context);
		poiItems=new ArrayList<PoiItem>();
		this.context=context;
		// Built once from llp, which must not be null; every row's navigation uses this same start
		// point.
		nLatLng=new NaviLatLng(llp.getLatitude(),llp.getLongitude());
	}
	public void updateListData(List<PoiItem> tmppoiItems){
		// A null list becomes an empty one, so getCount and getItem never see null. A non-null
		// list is kept by reference.
		if(tmppoiItems!=null){
			poiItems=tmppoiItems;
		}else{
			poiItems=new ArrayList<PoiItem>();
		}
		this.notifyDataSetChanged();  //刷新
	}
	/**
	 * 取得数据项个数
	 */
	@Override
	public int getCount() {
		return poiItems.size();
	}

	@Override
	public Object getItem(int position) {
		return poiItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position itself is the id, so ids are not stable across data updates.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		final PoiItem poiItem=poiItems.get(position);
		/*注意这里使用的是if(convertView==null)而不是position等于0*/
		if(convertView==null){
			holder= new ViewHolder();
			/*这里使用了mInflater.inflate,在使用LayoutInflater的关键之处在于inflate(R.layout.xxx,null)*/
			convertView=mInflater.inflate(R.layout.activity_searchpoiresult_item, null);
			//取得布局上的所有的控件到时候方便使用 
			holder.tv_id=(TextView)convertView.findViewById(R.id.tv_id);
			holder.tv_poi_name=(TextView)convertView.findViewById(R.id.tv_poi_name);
			holder.tv_poi_address=(TextView)convertView.findViewById(R.id.tv_poi_address);
			holder.llayout_poi_navi=(LinearLayout)convertView.findViewById(R.id.llayout_poi_navi);
			holder.tv_poi_distance=(TextView)convertView.findViewById(R.id.tv_poi_distance);
			holder.tv_poi_tel=(TextView)convertView.findViewById(R.id.tv_poi_tel);
			holder.llayout_poi_tel=(LinearLayout)convertView.findViewById(R.id.llayout_poi_tel);
			holder.tv_poi_typedes=(TextView)convertView.findViewById(R.id.tv_poi_typedes);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		// Numbering is 1-based: position 0 shows "1.".
		holder.tv_id.setText((position+1)+".");
		holder.tv_poi_name.setText(poiItem.getTitle());
		// The snippet is shown with the business area in parentheses, e.g. snippet "A" and area
		// "B" give "A(B)".
		holder.tv_poi_address.setText(poiItem.getSnippet()+"("+poiItem.getBusinessArea()+")");
		//设置导航
		holder.llayout_poi_navi.setOnClickListener(new gotoAMAPNavi(poiItem.getLatLonPoint().getLatitude(),poiItem.getLatLonPoint().getLongitude()));
		holder.tv_poi_distance.setText("距离 "+poiItem.getDistance()+"米");
		//若电话为空时不显示
		holder.llayout_poi_tel.setVisibility(View.VISIBLE);
		String telString=poiItem.getTel();
		if(("").equals(telString)){
			
			// INVISIBLE rather than GONE, so the row keeps its layout space.
			holder.llayout_poi_tel.setVisibility(View.INVISIBLE);
		}else{
			telString=telString.replace("-", ""); //去掉字符串中的"-"
			// Only the first number is used. For example, "010-1234;020-5678" becomes
			// "0101234;0205678" and then shows "0101234".
			String[] tels=telString.split(";");
		
			holder.tv_poi_tel.setText(tels[0]);
			holder.llayout_poi_tel.setOnClickListener(new callServiceTel(context,tels[0]));
		}
		holder.tv_poi_typedes.setText(poiItem.getTypeDes());
		return convertView;
	}
	
	public class ViewHolder{
		public TextView tv_id;
		public TextView tv_poi_name;
		public TextView tv_poi_address;
		public LinearLayout llayout_poi_navi;
		public TextView tv_poi_distance;
		public TextView tv_poi_tel;
		public LinearLayout llayout_poi_tel;
		public TextView tv_poi_typedes;
	}
	
	/**
	 * Click listener holding one row's destination, fixed when the row is bound.
	 */
	class gotoAMAPNavi implements View.OnClickListener{
		private NaviLatLng elatlng;
		public gotoAMAPNavi(double latitude,double longitude){
			elatlng=new NaviLatLng(latitude,longitude);
		}
		@Override
		public void onClick(View v) {
			//将起点和终点坐标放入全局应用
			MyApp.instance.addMap("slatlng", nLatLng);
			MyApp.instance.addMap("elatlng", elatlng);
			Intent intent = new Intent();
			intent.setClass(context, Activity_AMap_NAVI.class);
			context.startActivity(intent);
		}
	
	}
	
	/**
	 * Click listener for a row's phone number; its builder is created once and reconfigured on
	 * each click.
	 */
	class callServiceTel implements View.OnClickListener{
		private AlertDialog.Builder builder;
		private String number;
		private Context context;
		public callServiceTel(Context cts,String tels){
			this.context=cts;
			this.number=tels;
			 builder = new AlertDialog.Builder(context);
		}
		
		@Override
		public void onClick(View v){
			// An empty number does nothing on click.
			if(!("").equals(number)){
				builder.setTitle("正准备拔打客服电话：");
		        builder.setMessage(number);
		        builder.setPositiveButton(
		                "不想拔打", new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    	dialog.dismiss(); 
		                    }

		                }
		        );
		        builder.setNegativeButton(
		                "联系客服", new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    	// ACTION_CALL dials right away and needs the CALL_PHONE
		                    	// permission; the positive button only dismisses the dialog.
		                    	Intent in = new Intent(Intent.ACTION_CALL, Uri .parse("tel:"+number));
		                        context.startActivity(in);
		                    }
		                }
		               
		        );
		        noticeDialog = builder.create();
		        noticeDialog.show();
			}
        }
		
		/**
		 * Holds the last dialog created; each click replaces it with a new one.
		 */
		private Dialog noticeDialog;
	}
}
