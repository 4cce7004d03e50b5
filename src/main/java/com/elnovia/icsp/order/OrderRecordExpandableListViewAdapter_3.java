/*
 * Adapts month groups of orders into an expandable list and loads each month's child rows from
 * OrderManager.getInvoiceOrderList when the group is expanded. Each tapped row toggles an
 * "isselect" flag. The adapter then reports the joined order numbers, the selected count and the
 * summed "paymoney" through OnItemClickInterface. Expand and collapse also keep a running list
 * height and per-group "location" offsets, and pass them to the hosting Context if it implements
 * onGroupClickInterface. groupData and childData are parallel lists of string-keyed maps that
 * share indexes, so childData must hold a list at every group index before that group is expanded.
 */
package com.elnovia.icsp.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovia.icsp.R;
import com.elnovia.icsp.beans.RslBean;
import com.elnovia.icsp.manager.OrderManager;
import com.elnovia.icsp.utils.Activity_Control;
import com.elnovia.icsp.utils.CommUtil;
import com.elnovia.icsp.utils.LogCatUtil;
import com.elnovia.icsp.utils.ToastUtils;
import com.elnovia.icsp.webReq.RslHandler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderRecordExpandableListViewAdapter_3 extends BaseExpandableListAdapter {
	/**
	 * height is the running total that expand and collapse adjust by CHILD_HEIGHT per child row;
	 * CHILD_HEIGHT is the fixed per-row amount used in all of that arithmetic.
	 */
	private int height=0,CHILD_HEIGHT=180;
	private Context context=null;
	private ArrayList<HashMap<String, Object>> groupData = null;
	private ArrayList<ArrayList<HashMap<String, Object>>> childData = null;
	OrderManager om;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 格式化时间
	SimpleDateFormat h2s = new SimpleDateFormat("HH:mm"); // 格式化时分
	SimpleDateFormat d2s = new SimpleDateFormat("MM-dd"); // 格式化月日期
	/**
	 * Retry counter for onError in initOrderChildData; success, failure and exhausting the retries
	 * all reset it to 0.
	 */
	int count=0;
	OnItemClickInterface onItemClickInterface;

	/**
	 * Without a listener, row taps and select-all only show the "数据初始化失败" toast and change no
	 * selection.
	 */
	public OrderRecordExpandableListViewAdapter_3(Context context, ArrayList<HashMap<String, Object>> groupdata,
												  ArrayList<ArrayList<HashMap<String, Object>>> childdata){
		this.context = context;
		this.groupData = groupdata;
		this.childData = childdata;
	}

	public OrderRecordExpandableListViewAdapter_3(Context context, ArrayList<HashMap<String, Object>> groupdata,
												  ArrayList<ArrayList<HashMap<String, Object>>> childdata,
												  OnItemClickInterface onItemClickInterface) {
		this.context = context;
		this.groupData = groupdata;
		this.childData = childdata;
		this.onItemClickInterface = onItemClickInterface;
	}

	/**
	 * Expansions add to whatever value is set here and collapses subtract from it, so this is the
	 * starting total for later callbacks.
	 */
	public void setHeight(int height){
		this.height = height;
	}



	/**
	 * Replaces the list reference rather than copying it, so later changes the caller makes to the
	 * same list show up on the next redraw.
	 */
	public void updateGroupData(ArrayList<HashMap<String, Object>> groupdata) {
		this.groupData = groupdata;
		notifyDataSetChanged();
	}

	public void updateChildData(ArrayList<ArrayList<HashMap<String, Object>>> childdata) {
		this.childData = childdata;
		notifyDataSetChanged();
	}

	/**
	 * 更新子元素选中状态
	 *
	 * @param isAllSelect
	 */
	public void updateAllSelectChildData(boolean isAllSelect) {
		// Every child map must hold "isselect" and a "paymoney" that parses as a float; otherwise
		// toString or parseFloat throws out of this method.
		if (onItemClickInterface != null) {
			if (isAllSelect) {
				for (int i = 0; i < childData.size(); i++) {
					for (int j = 0; j < childData.get(i).size(); j++) {
						childData.get(i).get(j).put("isselect", "true");
					}
				}
			} else {
				for (int i = 0; i < childData.size(); i++) {
					for (int j = 0; j < childData.get(i).size(); j++) {
						childData.get(i).get(j).put("isselect", "false");
					}
				}
			}
			// Totals are rebuilt over all groups; for example, two selected rows with paymoney
			// "12.5" and "3" give ordernos ",A,B" (one leading comma per entry), orderSize 2 and
			// price 15.5.
			String ordernos = "";
			int orderSize = 0;
			float OrderPrice = 0;
			for (int i = 0; i < childData.size(); i++) {
				for (int j = 0; j < childData.get(i).size(); j++) {
					if (childData.get(i).get(j).get("isselect").toString().equals("true")) {
						ordernos = ordernos + "," + childData.get(i).get(j).get("orderno");
						orderSize = orderSize + 1;
						LogCatUtil.INSTANCE.e("==============childData=", childData.get(i).get(j).toString());
						OrderPrice += Float.parseFloat(childData.get(i).get(j).get("paymoney").toString());
					}
				}
			}
			// Locale.US keeps a dot separator so parseFloat can read the text back; 15.499 formats
			// as "15.50" and parses to 15.5, and 0 formats as ".00", which parses to 0.0.
			DecimalFormat df = new DecimalFormat("########.00", DecimalFormatSymbols.getInstance(Locale.US));
			OrderPrice = Float.parseFloat(df.format(OrderPrice));
			LogCatUtil.INSTANCE.e("==============orderSize=", orderSize + "");
			LogCatUtil.INSTANCE.e("==============OrderPrice=", OrderPrice + "");
			onItemClickInterface.onItemOnClick(ordernos, orderSize, OrderPrice);
			notifyDataSetChanged();
		} else {
			ToastUtils.INSTANCE.toast("数据初始化失败");
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	/**
	 * 设置唯一ID值
	 * @param groupPosition
	 * @param childPosition
	 * @return
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Gives the child's position in the flattened list of all children: with groups of sizes 3
		// and 2, child (1,1) gets 3 + 1 = 4.
		long id = 0;
		for (int i = 0; i < groupPosition; i++) {
			id+=childData.get(i).size();
		}
		id+=childPosition;
		return id;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
							 View convertView, ViewGroup parent) {

		HashMap<String, Object> childdata = childData.get(groupPosition).get(childPosition);
		ChildViewHolder holder;
		// Recycled rows reuse the holder stored in the tag, so findViewById runs only when a row
		// is first inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_orderinvoice_listitem, null);//获得列表项布局
			holder = new ChildViewHolder();
			holder.iv_select = (ImageView)convertView.findViewById(R.id.iv_select);
			holder.tv_sile_name = (TextView)convertView.findViewById(R.id.tv_sile_name);
			holder.tv_year = (TextView)convertView.findViewById(R.id.tv_year);
			holder.tv_money = (TextView)convertView.findViewById(R.id.tv_money);
			convertView.setTag(holder);//保存布局中的组件
		}else{
			holder = (ChildViewHolder) convertView.getTag();
		}

		getWeek(childdata.get("time").toString());

		holder.tv_year.setText(childdata.get("time").toString());
		holder.tv_money.setText(childdata.get("paymoney").toString()+"元");
		holder.tv_sile_name.setText(childdata.get("sitename").toString());
		// The icon is set on every bind, because a recycled view may still show the previous row's
		// state.
		if (childdata.get("isselect").toString().equals("true")) {
			holder.iv_select.setImageDrawable(context.getResources().getDrawable(R.drawable.radio_select));
		} else {
			holder.iv_select.setImageDrawable(context.getResources().getDrawable(R.drawable.radio_unselect));
		}

		// A new listener is attached on each bind and captures the group and child positions; the
		// click handler reads childData at those positions when the click happens.
		convertView.setOnClickListener(new myItemOnClick(childdata.get("orderno").toString(),groupPosition,childPosition));
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		// A group with a null child list counts as having no children.
		return (childData.size() > 0 && childData.get(groupPosition) != null) ?  childData.get(groupPosition).size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return groupData.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
							 ViewGroup parent) {
		HashMap<String, Object> groupitem = groupData.get(groupPosition);
		GroupViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_orderrecord_group, null);//获得列表项布局
			holder = new GroupViewHolder();
			holder.iv_groupimg = (ImageView)convertView.findViewById(R.id.iv_groupimg);
			holder.tv_groupname = (TextView)convertView.findViewById(R.id.tv_groupname);
			convertView.setTag(holder);//保存布局中的组件
		}else{
			holder = (GroupViewHolder) convertView.getTag();
		}

		// "groupimg" must be an int array whose index 0 is the collapsed indicator resource and
		// index 1 is the expanded one.
		int[] groupIndicator = (int[])(int[])groupitem.get("groupimg");
		holder.iv_groupimg.setBackgroundResource((isExpanded?groupIndicator[1]:groupIndicator[0]));
		String showDataName = groupitem.get("groupname").toString();
		try {
			SimpleDateFormat   sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat d2s = new SimpleDateFormat("yy年MM月"); // 格式化月日期
			// groupname is expected in "yyyy-MM" form; appending the first day and midnight lets
			// the full-timestamp parser read it, and the result is shown as "yy年MM月". It becomes
			// "本月" when it matches the current month in the same format, and any parse error falls
			// back to the raw name.
			Date date = sdf.parse(groupitem.get("groupname").toString()+"-01 00:00:00");
			showDataName = d2s.format(date);

			String mon = d2s.format(new Date());
			if(mon.equals(showDataName)){
				showDataName = "本月";
			}
		} catch (Exception e) {
			e.printStackTrace();
			showDataName = groupitem.get("groupname").toString();
		}
		holder.tv_groupname.setText(showDataName);
		String total = groupitem.get("total").toString();
		if(Activity_Control.isFloatNum(total)){
			Activity_Control.getDecimalFormat(Float.valueOf(total).floatValue());
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);

		// Every expansion starts a new request, and the group name is passed as the query argument
		// together with the account and "0".
		initOrderChildData(groupPosition,groupData.get(groupPosition).get("groupname").toString());
	}

	/**
	 * 获取发票申请列表
	 */
	private void initOrderChildData(final int position, final String groupname) {
		// Each expansion replaces om; the callbacks use the position and groupname captured here,
		// so a late response fills the group that started the request.
		om = new OrderManager(new RslHandler() {
			@Override
			public void onSuccess(@Nullable RslBean<?> rslBe, int code) {
				try {
					count=0;
					 // Any exception here, such as a null bean, bad JSON or a missing key, is
					 // caught and dropped, leaving only the rows added before the error.
					 String orderlist = rslBe.getContent();
					if(orderlist != null){
						// Clearing first keeps a second expansion from duplicating rows.
						childData.get(position).clear();
						JSONArray jsonArray = new JSONArray(orderlist);
						for(int i = 0;i<jsonArray.length();i++){
							JSONObject jsonObject = jsonArray.getJSONObject(i);

							// 子列表
							HashMap<String, Object> childmap = new HashMap<String, Object>();
							childmap.put("week",jsonObject.getString("ordertime"));
							childmap.put("time", jsonObject.getString("ordertime"));
							childmap.put("paytype",jsonObject.getString("paytype"));
							childmap.put("paymoney", jsonObject.getString("amountpayable"));
							childmap.put("orderno", jsonObject.getString("orderno"));
							childmap.put("energy",jsonObject.getString("totaltamount"));
							childmap.put("sitename",jsonObject.getString("address"));
							childmap.put("status",jsonObject.getString("status"));
							// Reloaded rows always start unselected, so re-expanding a group drops
							// its earlier selections.
							childmap.put("isselect","false");
							if(jsonObject.has("evaluatecount")){
								childmap.put("evaluatecount",jsonObject.getString("evaluatecount"));
							}
							childData.get(position).add(childmap);
						}
						// Height and location bookkeeping runs only after a non-null response has
						// been parsed completely.
						GroupExpanded(position);
					}
				}catch (Exception e){

				}
			}
			@Override
			public void logout() {

			}
			@Override
			public void onError(int code) {
				// 访问失败，重新访问三次
				if(count < 3){
					// With count at 0, 1 and 2, the request is re-sent three times; the fourth
					// error resets count and stops retrying.
					om.getInvoiceOrderList(CommUtil.INSTANCE.getAccount(), groupname, "0");
					count++;
				}else{
					count = 0;
				}
			}

			@Override
			public void onFail(String responseMsg, int responseCode) {
				ToastUtils.INSTANCE.toast(responseMsg);
				count = 0;
			}
		});
		// 获取可以申请开票的充电记录
		om.getInvoiceOrderList(CommUtil.INSTANCE.getAccount(), groupname, "0");
	}

	/**
	 * 展开监听,计算元素位置的高和最后显示到屏幕上的高
	 * @param groupPosition
	 */
	private void GroupExpanded(int groupPosition) {
		notifyDataSetChanged();
		// "expanded" and "expandedcount" are written only after the load, so a group collapsed
		// before its response arrives has no count to subtract.
		groupData.get(groupPosition).put("expanded", true);
		groupData.get(groupPosition).put("expandedcount", childData.get(groupPosition).size());
		for (int i = groupPosition+1; i < groupData.size(); i++) {
			HashMap<String, Object> map = groupData.get(i);
			// Every later group must already carry an Integer "location"; each one shifts down by
			// the loaded rows, for example 4 children add 4 × 180 = 720.
			int intValue = (Integer) groupData.get(i).get("location");
			map.put("location", intValue+childData.get(groupPosition).size()*CHILD_HEIGHT);
		}
		float deviationFix = 0;
		for(int i = 0; i < groupData.size(); i++){
			// The correction adds half a unit for each whole CHILD_HEIGHT in every location, using
			// integer division first: locations 0, 180 and 900 give 0 + 0.5 + 2.5 = 3.0.
			deviationFix+=((Integer)groupData.get(i).get("location")/CHILD_HEIGHT)*0.5;
		}
		// The stored height keeps the full increase; only the value passed to the callback has the
		// rounded correction subtracted.
		height+=childData.get(groupPosition).size()*CHILD_HEIGHT;
		callback(height-floatToInt(deviationFix));
	}

	/**
	 * 关闭监听,计算元素位置的高和最后显示到屏幕上的高
	 * @param groupPosition
	 */
	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
		// Collapse subtracts the child count recorded when the expand was applied, so the height
		// and locations return to their earlier values.
		Object expandedCount = groupData.get(groupPosition).remove("expandedcount");
		// A missing count, as when the group was collapsed before its load finished, removes 0, so
		// height and locations stay unchanged.
		int removed = expandedCount instanceof Integer ? (Integer) expandedCount : 0;
		height-=removed*CHILD_HEIGHT;
		callback(height);
		groupData.get(groupPosition).put("expanded", false);
		for (int i = groupPosition+1; i < groupData.size(); i++) {
			int intValue = (Integer)groupData.get(i).get("location");
			groupData.get(i).put("location", intValue-removed*CHILD_HEIGHT);
		}
	}

	/**
	 * 四舍五入取整
	 * @param f
	 * @return
	 */
	private int floatToInt(double f) {
		// Rounds half away from zero: 2.5 becomes 3 and -2.5 becomes -3.
		if (f > 0) {
			return (int) (f + 0.5);
		} else {
			return (int) (f - 0.5);
		}
	}

	/**
	 * 回调函数高度为元素的
	 * @param height
	 */
	private void callback(int height){
		// The height is delivered only when the Context implements the interface; otherwise the
		// bookkeeping is still updated, but nothing is notified.
		if(context instanceof onGroupClickInterface){
			((onGroupClickInterface)context).onGroupClick(height);//回调实现页面改变
		}
	}


	/**
	 * 根据系统日期,判断是周几
	 *
	 * @param pTime
	 * @return
	 */
	private String getWeek(String pTime) {
		String Week = "";
		// Returns "未知" for null input and "" when parsing fails.
		if(pTime == null){
			Week = "未知";
		}else {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
			Calendar c = Calendar.getInstance();
			Calendar today = Calendar.getInstance();
			try {
				today.setTime(format.parse(format.format(new Date())));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			try {
				c.setTime(format.parse(pTime));
				// Calendar.equals compares the full instant, so "今天" or "昨天" is chosen only when
				// the parsed time equals the reference time exactly, or that time one day earlier.
				if (today.equals(c)) {
					Week = "今天";
				} else {
					today.add(Calendar.DATE, -1);
					if (today.equals(c)) {
						Week = "昨天";
					} else {
						// Calendar numbers the days from 1 for Sunday through 7 for Saturday.
						int num = c.get(Calendar.DAY_OF_WEEK);
						switch (num) {
							case 1:
								Week = "周日";
								break;
							case 2:
								Week = "周一";
								break;
							case 3:
								Week = "周二";
								break;
							case 4:
								Week = "周三";
								break;
							case 5:
								Week = "周四";
								break;
							case 6:
								Week = "周五";
								break;
							case 7:
								Week = "周六";
								break;
							default:
								Week = "未知";
								break;
						}
					}
				}

			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return Week;
	}

	/**
	 * Caches the group row's views in the row's tag for reuse.
	 */
	class GroupViewHolder{
		ImageView iv_groupimg = null;//展开图标
		TextView tv_groupname = null;//分组名
	}

	/**
	 * Only the first four fields are filled in and used by getChildView.
	 */
	class ChildViewHolder{
		ImageView iv_select;
		TextView tv_sile_name;
		TextView tv_year;
		TextView tv_money;
		TextView tv_week = null;//周几
		TextView tv_time = null;//时间点
		TextView tv_orderno = null;
		TextView tv_sitename = null;
		TextView tv_status = null;
		Button btn_comment = null;//我的评价
		View v_line = null;

	}

	/**
	 * 分组展开/收起时的高度回调接口
	 */
	public interface onGroupClickInterface{
		/**
		 * 回调函数高度为元素的
		 * @param height
		 */
		void onGroupClick(int height);
		void onCheckBoxClick(float price, List<String> orderNos);
	}

	/**
	 * 点击item 选择多选框
	 */
	class myItemOnClick implements View.OnClickListener {
		/**
		 * The positions index into childData when the click happens, so they depend on the list
		 * not being reordered between bind and click.
		 */
		private String orderno = "",site_name,time;
		private int groupPosition,childPosition;

		public myItemOnClick(String orderno,int groupPosition,int childPosition){
			this.orderno = orderno;
			this.site_name = site_name;
			this.time = time;
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
		}

		/**
		 * 点击item 选择多选框
		 *
		 * @param v
		 */
		@Override
		public void onClick(View v) {
			String ordernos = "";
			int orderSize = 0;
			float OrderPrice = 0;
			if (onItemClickInterface != null) {
				// Toggles the stored string flag; any value other than "true" counts as unselected
				// and becomes "true".
				if (childData.get(groupPosition).get(childPosition).get("isselect").toString().equals("true")) {
					childData.get(groupPosition).get(childPosition).put("isselect", "false");
				} else {
					childData.get(groupPosition).get(childPosition).put("isselect", "true");
				}

				// Totals include selected rows from every group, not only the group that was
				// clicked.
				for (int i = 0; i < childData.size(); i++) {
					for (int j = 0; j < childData.get(i).size(); j++) {
						if (childData.get(i).get(j).get("isselect").toString().equals("true")) {
							ordernos = ordernos + "," + childData.get(i).get(j).get("orderno");
							orderSize = orderSize + 1;
							LogCatUtil.INSTANCE.e("==============childData=", childData.get(i).get(j).toString());
							OrderPrice += Float.parseFloat(childData.get(i).get(j).get("paymoney").toString());
						}
					}
				}
				DecimalFormat df = new DecimalFormat("########.00", DecimalFormatSymbols.getInstance(Locale.US));
				OrderPrice = Float.parseFloat(df.format(OrderPrice));
				LogCatUtil.INSTANCE.e("==============ordernos=", ordernos);
				LogCatUtil.INSTANCE.e("==============orderSize=", orderSize + "");
				LogCatUtil.INSTANCE.e("==============OrderPrice=", OrderPrice + "");
				onItemClickInterface.onItemOnClick(ordernos, orderSize, OrderPrice);
				// Passing the same list back only triggers notifyDataSetChanged, which redraws the
				// selection icons.
				updateChildData(childData);
			} else {
				ToastUtils.INSTANCE.toast("数据初始化失败");
			}
		}
	}

	/**
	 * item点击多选框,刷新选择之后的数据
	 */
	public interface OnItemClickInterface {
		/**
		 * With nothing selected, ordernos is the empty string, the count is 0 and the price is
		 * 0.0.
		 */
		void onItemOnClick(String ordernos, int OrderSize, float OrderPrice);
	}
}
