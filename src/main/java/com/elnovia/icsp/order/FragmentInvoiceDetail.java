/*
 * Shows the details of one invoice and lets the user have its invoice mailed again. The row map
 * arrives through setdata, and initdata copies its values into the text views. initdata is called
 * from both setdata and initV, but it returns at once while viewA is null, so whichever call comes
 * after the view exists does the filling. The resend link sends emailUserInovice with the map's
 * invoiceid and shows the dialog. Each of onSuccess, onError and onFail cancels the dialog and
 * shows a toast.
 */
package com.elnovia.icsp.order;

import android.view.View;
import android.widget.TextView;

import com.elnovia.icsp.R;
import com.elnovia.icsp.base.MyBaseFragment;
import com.elnovia.icsp.beans.RslBean;
import com.elnovia.icsp.manager.OrderManager;
import com.elnovia.icsp.utils.ToastUtils;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FragmentInvoiceDetail extends MyBaseFragment {
    /**
     * Row map built by FragmentHistoryInvoice, with its JSON field names as keys.
     */
    private Map<String,Object> map;
    TextView tv_state;
    TextView tv_wancheng_time;
    TextView tv_shoujianemail;
    TextView tv_shoujian_head;
    TextView tv_shoujian_sibie;
    TextView textView5;
    TextView tv_shoujian_content;
    TextView textView3;
    TextView tv_invoice_state;
    TextView tv_timetime;
    TextView tv_chongfa_email;
    OrderManager om;
    /**
     * Stores the map and tries to fill the views at once. If viewA is still null, nothing is drawn
     * and the call from initV fills them later.
     */
    public void setdata(Map<String, Object> map){
        this.map = map;
        initdata();
    }

    @Override
    public int layoutId() {
        return R.layout.fragment_invoice_detail;
    }

    @Override
    public void myClick(@NotNull View v) {

    }

    @Override
    public void initV() {
        // om is created before the fill, and the resend click listener depends on it.
        om = new OrderManager(this);
        initdata();
    }

    public void initdata(){
        // Views are looked up again on every call, so a later setdata refreshes the same screen.
        if(viewA!=null){
               tv_state = (TextView) viewA.findViewById(R.id.tv_state);
               tv_wancheng_time = (TextView) viewA.findViewById(R.id.tv_wancheng_time);
               tv_shoujianemail = (TextView) viewA.findViewById(R.id.tv_shoujianemail);
               tv_shoujian_head = (TextView) viewA.findViewById(R.id.tv_shoujian_head);
               tv_shoujian_sibie = (TextView) viewA.findViewById(R.id.tv_shoujian_sibie);
               textView5 = (TextView) viewA.findViewById(R.id.textView5);
               tv_shoujian_content = (TextView) viewA.findViewById(R.id.tv_shoujian_content);
               textView3 = (TextView) viewA.findViewById(R.id.textView3);
               tv_invoice_state = (TextView) viewA.findViewById(R.id.tv_invoice_state);
               tv_timetime = (TextView) viewA.findViewById(R.id.tv_timetime);
               tv_chongfa_email = (TextView) viewA.findViewById(R.id.tv_chongfa_email);
            if(map!=null){
                // A printflag of "0" shows an in-progress state and hides the resend link. "1"
                // shows printtime as the completion time and reveals the link, and any other value
                // leaves both as the layout set them.
                if(map.containsKey("printflag")){
                   if(map.get("printflag").toString().equals("0")){
                       tv_state.setText("电子发票开票中");
                       tv_chongfa_email.setVisibility(View.GONE);
                   }else if(map.get("printflag").toString().equals("1")){
                       // When printflag is "1" but printtime is absent, the resend link keeps its
                       // layout visibility.
                       if(map.containsKey("printtime")){
                           tv_wancheng_time.setText(map.get("printtime").toString());
                           tv_chongfa_email.setVisibility(View.VISIBLE);
                       }
                   }
                }
                if(map.containsKey("fbmailbox")){
                    tv_shoujianemail.setText(map.get("fbmailbox").toString());
                }
                if(map.containsKey("invoicetitle")){
                    tv_shoujian_head.setText(map.get("invoicetitle").toString());
                }
                if(map.containsKey("taxpayno")){
                    tv_shoujian_sibie.setText(map.get("taxpayno").toString());
                }
                if(map.containsKey("invoiceamount")){
                    textView5.setText(map.get("invoiceamount").toString());
                }
                if(map.containsKey("taxpayer")){
                    tv_shoujian_content.setText(map.get("taxpayer").toString());
                }
                if(map.containsKey("applydate")){
                    textView3.setText(map.get("applydate").toString());
                }
                // For example, a ddcount of "3" reads "一张发票，含3个充电订单", meaning one invoice covering
                // 3 charging orders.
                if(map.containsKey("ddcount")){
                    tv_invoice_state.setText("一张发票，含"+map.get("ddcount").toString()+"个充电订单");
                }
                // Shown only when both ends are present, as the apply date, two spaces, a dash and
                // two spaces, then the print time.
                if(map.containsKey("applydate")&&map.containsKey("printtime")){
                    tv_timetime.setText(map.get("applydate").toString()+"  -  "+map.get("printtime").toString());
                }
            }
        }
    }

    @Override
    public void setClickLsn() {
        // Relies on initdata having found tv_chongfa_email in viewA.
        tv_chongfa_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Without a map or an invoiceid the tap is ignored, and no dialog or request is
               // made.
               if(map!=null&&map.containsKey("invoiceid")){
                   dialog.setMessage("正在重新发邮件");
                   dialog.show();
                   om.emailUserInovice("",map.get("invoiceid").toString());
               }
            }
        });
    }

    @Override
    public void setTitle() {
        mActivity.findViewById(R.id.tv_o_my).setVisibility(View.VISIBLE);
        ((TextView) mActivity.findViewById(R.id.tv_o_my)).setText("开票详情");
    }

    @Override
    public void onSuccess(@Nullable RslBean<?> rslBe, int code) {
        // The dialog is cancelled for every code, and only code 95 shows the server's message.
        dialog.cancel();
        switch (code){
            case 95:
                ToastUtils.INSTANCE.toast(rslBe.getRslmsg());
                break;
        }
    }

    @Override
    public void onError(int code) {
          dialog.cancel();
        // Network errors show a fixed "network error" toast, while failures show the message
        // passed in.
        ToastUtils.INSTANCE.toast("网络异常");
    }

    @Override
    public void onFail(@Nullable String message, int code) {
        dialog.cancel();
        ToastUtils.INSTANCE.toast(message);
    }


    @Nullable
    @Override
    public String setPageName() {
        // Page name "invoice details", the same text as the title.
        return "开票详情";
    }

}
