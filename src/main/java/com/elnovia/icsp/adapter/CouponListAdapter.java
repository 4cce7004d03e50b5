/*
 * Renders a list of coupons as single-choice rows and reports the chosen coupon back to the
 * hosting context. getView binds each UserPromotion to a recycled row, reading and writing the
 * shared states map that records which position is checked. A click listener on each row rewrites
 * that map, refreshes the list and calls ItemClickListener on the context when it implements it. A
 * coupon id passed to a constructor preselects the matching row the first time it is bound, after
 * which the id is cleared.
 */
package com.elnovia.icsp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnovia.icsp.R;
import com.elnovia.icsp.beans.UserPromotion;
import com.elnovia.icsp.utils.Activity_Control;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class CouponListAdapter extends BaseAdapter {
    private List<UserPromotion> mListData;
    private LayoutInflater mInflater;
    /**
     * Id of the coupon to preselect; emptied once that row is marked or any row is clicked, so the
     * preselection applies at most once.
     */
    private String couponid = "";
    private String coupontype = "";
    /**
     * When true, rows are shown without radio buttons; only the four-argument constructor sets it.
     */
    private boolean isread = false;
    private Context context;
    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy.MM.dd");
    /**
     * Checked state per list position, keyed by the position as a string; after any click at most
     * one entry is true, and positions never bound have no entry, which reads as unchecked.
     */
    HashMap<String, Boolean> states = new HashMap<String, Boolean>();
    // ListView item点击回调接口
    public interface ItemClickListener {
        /**
         * Receives the chosen coupon's id and type, or two empty strings when the checked row is
         * clicked again and so deselected.
         */
        void OnItemClickListener(String couponId, String couponType);
    }

    /**
     * An empty couponid means no preselection; it must not be null, since getView calls equals on
     * it.
     */
    public CouponListAdapter(Context context, List<UserPromotion> UserPromotionItems, String couponid) {
        mInflater = LayoutInflater.from(context);
        mListData = UserPromotionItems;
        this.couponid = couponid;
        this.context = context;
    }
    /**
     * Same as the three-argument form, with isread able to hide the radio buttons.
     */
    public CouponListAdapter(Context context, List<UserPromotion> UserPromotionItems, String couponid,
                             boolean isread) {
        mInflater = LayoutInflater.from(context);
        mListData = UserPromotionItems;
        this.couponid = couponid;
        this.isread = isread;
        this.context = context;
    }
    @Override
    public int getCount() {
        return mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        UserPromotion up = mListData.get(position);
        // Child views are looked up and cached only for a freshly inflated row; recycled rows
        // reuse the ViewHolder kept in the tag.
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.activity_order_coupon_item,
                    null);
            holder.background = (RelativeLayout) convertView
                    .findViewById(R.id.rlayout_coupon_main);
            holder.tv_coupon_coupontype = (ImageView) convertView
                    .findViewById(R.id.tv_coupon_coupontype);
            holder.tv_coupon_promotionid = (TextView) convertView
                    .findViewById(R.id.tv_coupon_promotionid);
            holder.tv_coupon_couponprice = (TextView) convertView
                    .findViewById(R.id.tv_coupon_couponprice);
            holder.tv_coupon_endtime = (TextView) convertView
                    .findViewById(R.id.tv_coupon_endtime);
            holder.tv_coupon_operatorsname = (TextView) convertView
                    .findViewById(R.id.tv_coupon_operatorsname);
            holder.tv_coupon_vouchertype = (TextView) convertView
                    .findViewById(R.id.tv_coupon_vouchertype);
            holder.tv_coupon_limit = (TextView) convertView
                    .findViewById(R.id.tv_coupon_limit);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RadioButton radio = (RadioButton) convertView.findViewById(R.id.radio_btn);
        holder.rdBtn = radio;
        // Visibility is set on every bind because a recycled row keeps whatever state it had
        // before.
        if (isread) {
            holder.rdBtn.setVisibility(View.GONE);
        } else {
            holder.rdBtn.setVisibility(View.VISIBLE);
        }
        // 预选中的优惠券只在首次出现时标记为选中
        if (!"".equals(couponid) && couponid.equals(up.getId()) && states.get(String.valueOf(position)) == null) {
            states.put(String.valueOf(position), true);
            // Clearing the id stops any later rebind from marking the row again, even after the
            // user deselects it.
            couponid = "";
        }
        boolean res;
        // Null is stored as false so every bound position gets an entry that the click handler's
        // reset loop covers; for example, binding position 4 for the first time with no
        // preselection records "4" as false.
        if (states.get(String.valueOf(position)) == null || states.get(String.valueOf(position)) == false) {
            res =false;
            states.put(String.valueOf(position), false);
        } else {
            res = true;
        }
        holder.rdBtn.setChecked(res);
        String money = up.getCouponPrice();
        // Prices that Activity_Control.isFloatNum rejects become "0" before they reach
        // Float.valueOf below.
        if (!Activity_Control.isFloatNum(money)) {
            money = "0";
        }

        // Voucher types 1 and 2 pick both the label and the formatter; any other type shows the
        // price text unformatted.
        if ("1".equals(up.getVoucherType())) {
            holder.tv_coupon_vouchertype.setText("金额券");
            // 判断是否有小数点
            money = Activity_Control.getDecimalFormat2(Float.valueOf(money)
                    .floatValue());
        }
        if ("2".equals(up.getVoucherType())) {
            holder.tv_coupon_vouchertype.setText("折扣券");
            // 判断是否有小数点
            money = Activity_Control.getDecimalFormat(Float.valueOf(money)
                    .floatValue());
        }
        holder.tv_coupon_couponprice.setText(money);
        // The coupon type must be numeric text for parseInt; only 1 and 2 set an icon.
        switch (Integer.parseInt(up.getCouponType())) {
            case 1://服务费
                holder.tv_coupon_coupontype
                        .setImageResource(R.drawable.tab_fuwufei);
                break;
            case 2://综合费
                holder.tv_coupon_coupontype
                        .setImageResource(R.drawable.tab_zonghefei);
                break;
            default:
                break;
        }
        holder.tv_coupon_promotionid.setText(up.getId());
        String stime = "";
        // Dates arrive as year-month-day with dashes and are shown with dots; an empty or
        // unparsable start time leaves stime empty.
        if (!"".equals(up.getStartTime())) {
            try {
                stime = sdf2.format(sdf1.parse(up
                        .getStartTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        String etime = "";
        // Converted the same way as the start time; either side may be blank, so two missing dates
        // display as " - ".
        if (!"".equals(up.getEndTime())) {
            try {
                etime = sdf2.format(sdf1.parse(up
                        .getEndTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Hidden when there are no usage conditions; visibility is reset in both branches because
        // the row may be recycled.
        if (TextUtils.isEmpty(up.getUseconditions())) {
            holder.tv_coupon_limit.setVisibility(View.GONE);
        } else {
            holder.tv_coupon_limit.setVisibility(View.VISIBLE);
            holder.tv_coupon_limit.setText(up.getUseconditions());
        }

        holder.tv_coupon_endtime.setText(stime + " - " + etime);
        // A new listener is attached on each bind so it carries this row's current position, id
        // and type.
        holder.background
                .setOnClickListener(new MyOnItemClick(position, up.getId(), up
                        .getCouponType()));
        return convertView;
    }

    /**
     * Row click handler that toggles the clicked position and leaves it as the only checked one.
     */
    class MyOnItemClick implements View.OnClickListener {
        int position;
        String couponid = "";
        String coupontype = "";

        private MyOnItemClick(int position, String couponid, String coupontype) {
            this.couponid = couponid;
            this.coupontype = coupontype;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Clicking a checked row unchecks it; any other row becomes checked. For example, with
            // position 2 checked, clicking 2 stores false everywhere and reports empty strings,
            // while clicking 3 stores "3" as true and reports row 3's id and type.
            boolean ischecked = true;
            if (states.get(String.valueOf(position)) != null && states.get(String.valueOf(position)) == true) {
                ischecked = false;
            }

            // Resetting every known position keeps at most one checked; positions not yet in the
            // map already read as unchecked.
            for (String key : states.keySet()) {
                states.put(key, false);
            }
            // A click supersedes any preselection that has not been bound yet.
            CouponListAdapter.this.couponid = "";
            states.put(String.valueOf(position), ischecked);
            // Rebinding the visible rows makes getView redraw every radio button from the updated
            // map.
            notifyDataSetChanged();
            // The callback happens only when the constructor's context implements
            // ItemClickListener; otherwise the click just changes the checked state.
            if (context instanceof ItemClickListener) {
                if (ischecked) {
                    ((ItemClickListener) context).OnItemClickListener(
                            couponid, coupontype);
                } else {
                    ((ItemClickListener) context).OnItemClickListener(
                            "", "");
                }
            }
        }

    }

    /**
     * Caches a row's child views so recycled rows skip findViewById; rdBtn is reassigned on every
     * bind.
     */
    public class ViewHolder {
        RelativeLayout background;
        ImageView tv_coupon_coupontype;
        TextView tv_coupon_promotionid;
        TextView tv_coupon_couponprice;
        TextView tv_coupon_endtime;
        TextView tv_coupon_operatorsname;
        TextView tv_coupon_vouchertype;
        TextView tv_coupon_limit;
        RadioButton rdBtn;
    }
}
