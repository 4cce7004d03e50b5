/*
 * Shows a list of past invoice requests, each a map from field name to value, and redraws whenever
 * updata supplies a new list. getView copies the amount, apply date, print status and taxpayer
 * into a recycled row, setting each only when its key is present.
 */
package com.elnovia.icsp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovia.icsp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HisToryInvoiceAdapter extends BaseAdapter {

    /**
     * Starts empty so the adapter can be attached before any data arrives; getCount also treats a
     * null list as zero rows.
     */
    private List<Map<String,Object>> dataList = new ArrayList<>();
    private Context mContext;
    public HisToryInvoiceAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return  dataList != null && dataList.size() !=0 ? dataList.size() : 0;
    }
    public void updata(List<Map<String,Object>> dataList){
        // Keeps the caller's list itself, then asks the attached view to rebind.
        this.dataList  = dataList;
        notifyDataSetChanged();
    }
    @Override
    public Object getItem(int i) {
        // Returns null when the list is null or the index is past the end.
        return dataList != null && i < dataList.size() ? dataList.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null){
            view = LayoutInflater.from(mContext).inflate(R.layout.item_history_invoice,null);
            viewHolder = new ViewHolder();
            viewHolder.tv_meony = (TextView)view.findViewById(R.id.tv_meony);
            viewHolder.tv_time = (TextView)view.findViewById(R.id.tv_time);
            viewHolder.tv_flag = (TextView)view.findViewById(R.id.tv_flag);
            viewHolder.tv_taxpayer = (TextView)view.findViewById(R.id.tv_taxpayer);
            viewHolder.ll_all_invoice =(LinearLayout) view.findViewById(R.id.ll_all_invoice);
            view.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) view.getTag();
        }
        // Values are shown through toString, so numbers display as their string form; a missing
        // key leaves the row's earlier text in place.
        if(dataList.get(i).containsKey("totalfee")){
            viewHolder.tv_meony.setText(dataList.get(i).get("totalfee").toString());
        }
        if(dataList.get(i).containsKey("applydate")){
            viewHolder.tv_time.setText(dataList.get(i).get("applydate").toString());
        }
        if(dataList.get(i).containsKey("printflag")){
            // Print flag "1" shows as issued and "0" as in progress, each with its own color; any
            // other value shows as failed, in the same color as issued.
            if (dataList.get(i).get("printflag").toString().equals("1")){
                viewHolder.tv_flag.setText("已开票");
                viewHolder.tv_flag.setTextColor(mContext.getResources().getColor(R.color.tv_317ee6));
            }else if (dataList.get(i).get("printflag").toString().equals("0")){
                viewHolder.tv_flag.setText("开票中");
                viewHolder.tv_flag.setTextColor(mContext.getResources().getColor(R.color.tv_3aa41d));
            }else {
                viewHolder.tv_flag.setText("开票失败");
                viewHolder.tv_flag.setTextColor(mContext.getResources().getColor(R.color.tv_317ee6));
            }
        }
        if(dataList.get(i).containsKey("taxpayer")){
            viewHolder.tv_taxpayer.setText(dataList.get(i).get("taxpayer").toString());
        }
        return view;
    }


    /**
     * Holds the child views found at inflation so recycled rows skip findViewById.
     */
    static class ViewHolder{
        TextView tv_meony;
        TextView tv_time;
        TextView tv_flag;
        TextView tv_name;
        TextView tv_taxpayer;
        LinearLayout ll_all_invoice;
    }
}
