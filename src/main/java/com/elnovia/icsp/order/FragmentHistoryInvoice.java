/*
 * Shows the user's invoice history as a list. initV binds the list and the empty-state layout,
 * attaches the adapter, creates an OrderManager with this fragment as its callback and sends the
 * history request. The reply is handled in onSuccess under code 94, where each JSON object in the
 * content array becomes one map with the same keys. That list goes to the adapter, and either the
 * list or the "no data" layout is made visible. dataList is shared with the row click listener,
 * which opens FragmentInvoiceDetail with the tapped row's map, so taps are ignored until a reply
 * has filled it.
 */
package com.elnovia.icsp.order;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovia.icsp.R;
import com.elnovia.icsp.adapter.HisToryInvoiceAdapter;
import com.elnovia.icsp.base.MyBaseFragment;
import com.elnovia.icsp.beans.RslBean;
import com.elnovia.icsp.manager.OrderManager;
import com.elnovia.icsp.utils.LogCatUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHistoryInvoice extends MyBaseFragment {
    /**
     * List view for the invoice rows, hidden whenever there is nothing to show.
     */
    private ListView rv_history_invoice;
    /**
     * Empty-state layout, which is visible exactly when the list view is hidden.
     */
    private LinearLayout llayout_no_data;
    HisToryInvoiceAdapter mHisToryInvoiceAdapter;
    /**
     * Sends the requests, and its results come back to this fragment's onSuccess, onError and
     * onFail.
     */
    private OrderManager om;
    /**
     * One map per invoice from the latest code-94 reply. It stays null until the first reply
     * arrives and is what the click listener indexes by row position.
     */
    private List<Map<String,Object>> dataList;
    @Override
    public int layoutId() {
        return R.layout.fragment_history_invoice;
    }

    @Override
    public void myClick(@NotNull View v) {

    }

    @Override
    public void initV() {
        rv_history_invoice = (ListView) viewA.findViewById(R.id.rv_history_invoice);
        llayout_no_data = (LinearLayout)viewA.findViewById(R.id.llayout_no_data);
        om = new OrderManager(this);
        // Sets the text of the base fragment's dialog for the history request.
        dialog.setMessage("正在获取发票记录，请稍候");
        mHisToryInvoiceAdapter = new HisToryInvoiceAdapter(mContext);
        rv_history_invoice.setAdapter(mHisToryInvoiceAdapter);
        // Runs last, so the adapter and om already exist when the reply writes to them.
        initData();
    }

    private void initData(){
        // Requests the history list, and the result is handled in onSuccess under code 94.
        om.queryInvoiceHistoryList("");
    }

    @Override
    public void setClickLsn() {
        rv_history_invoice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against taps before any reply or after an empty one, since get(position)
                // would otherwise have no row to read.
                if(dataList!=null&&dataList.size()>0){
                    FragmentInvoiceDetail mFragmentInvoiceDetail = new FragmentInvoiceDetail();
                    // The detail fragment receives the whole row map and reads keys such as
                    // printflag, printtime and invoiceid from it.
                    mFragmentInvoiceDetail.setdata(dataList.get(position));
                    mActivity.replFrag(mFragmentInvoiceDetail,false);
                }

            }
        });
    }

    @Override
    public void setTitle() {
        // Reuses the host activity's title view, making it visible and setting the text to
        // "invoicing history".
        mActivity.findViewById(R.id.tv_o_my).setVisibility(View.VISIBLE);
        ((TextView) mActivity.findViewById(R.id.tv_o_my)).setText("开票历史");
    }

    @Override
    public void onSuccess(@Nullable RslBean<?> rslBe, int code) {
        // Only code 94 is parsed, and any other code goes straight to the log call below.
        switch (code){
            case 94:
                // A new list for each reply means earlier rows are replaced rather than appended.
                dataList = new ArrayList<>();
                try {
                    // getString throws JSONException for any object lacking one of the keys below,
                    // which ends the loop early. For example, if the third object has no "pdfurl",
                    // the first two maps stay in dataList and are still shown by the finally
                    // block.
                    JSONArray jsonArray = new JSONArray(rslBe.getContent());
                    for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                        Map<String,Object> map = new HashMap<>();
                        JSONObject contentJSON = jsonArray.getJSONObject(i1);
                        String sendretmsg = contentJSON.getString("sendretmsg");
                        String vatname = contentJSON.getString("vatname");
                        String sxdate = contentJSON.getString("sxdate");
                        String totalfee = contentJSON.getString("totalfee");
                        String fphm = contentJSON.getString("fphm");
                        String emailretcode = contentJSON.getString("emailretcode");
                        String kplx = contentJSON.getString("kplx");
                        String vataccount = contentJSON.getString("vataccount");
                        String fpdm = contentJSON.getString("fpdm");
                        String chargingfee = contentJSON.getString("chargingfee");
                        String proposer = contentJSON.getString("proposer");
                        String servicefee = contentJSON.getString("servicefee");
                        String telephone = contentJSON.getString("telephone");
                        String qryretcode = contentJSON.getString("qryretcode");
                        String qrytime = contentJSON.getString("qrytime");
                        String qryretmsg = contentJSON.getString("qryretmsg");
                        String invoiceid = contentJSON.getString("invoiceid");
                        String chargingprice = contentJSON.getString("chargingprice");
                        String loginaccount = contentJSON.getString("loginaccount");
                        String ddcount = contentJSON.getString("ddcount");
                        String sendretcode = contentJSON.getString("sendretcode");
                        String printtime = contentJSON.getString("printtime");
                        String fbmailbox = contentJSON.getString("fbmailbox");
                        String amountpayable = contentJSON.getString("amountpayable");
                        String sl = contentJSON.getString("sl");
                        String vattel = contentJSON.getString("vattel");
                        String taxpayno = contentJSON.getString("taxpayno");
                        String mailingaddress = contentJSON.getString("mailingaddress");
                        String jym = contentJSON.getString("jym");
                        String taxpayer = contentJSON.getString("taxpayer");
                        String invoicetitle = contentJSON.getString("invoicetitle");
                        String invoicetype = contentJSON.getString("invoicetype");
                        String printflag = contentJSON.getString("printflag");
                        String emailtime = contentJSON.getString("emailtime");
                        String orderno = contentJSON.getString("orderno");
                        String emailretmsg = contentJSON.getString("emailretmsg");
                        String pdfurl = contentJSON.getString("pdfurl");
                        String voucherno = contentJSON.getString("voucherno");
                        String applydate = contentJSON.getString("applydate");
                        String invoiceamount = contentJSON.getString("invoiceamount");
                        String pdffile = contentJSON.getString("pdffile");
                        String vataddr = contentJSON.getString("vataddr");
                        String vatbank = contentJSON.getString("vatbank");

                        // The map keys copy the JSON field names exactly, which is how
                        // FragmentInvoiceDetail finds them again.
                        map.put("sendretmsg",sendretmsg);
                        map.put("vatname",vatname);
                        map.put("sxdate",sxdate);
                        map.put("totalfee",totalfee);
                        map.put("fphm",fphm);
                        map.put("emailretcode",emailretcode);
                        map.put("kplx",kplx);
                        map.put("vataccount",vataccount);
                        map.put("fpdm",fpdm);
                        map.put("chargingfee",chargingfee);
                        map.put("proposer",proposer);
                        map.put("servicefee",servicefee);
                        map.put("telephone",telephone);
                        map.put("qryretcode",qryretcode);
                        map.put("qrytime",qrytime);
                        map.put("qryretmsg",qryretmsg);
                        map.put("invoiceid",invoiceid);
                        map.put("chargingprice",chargingprice);
                        map.put("loginaccount",loginaccount);
                        map.put("ddcount",ddcount);
                        map.put("sendretcode",sendretcode);
                        map.put("printtime",printtime);
                        map.put("fbmailbox",fbmailbox);
                        map.put("amountpayable",amountpayable);
                        map.put("sl",sl);
                        map.put("vattel",vattel);
                        map.put("taxpayno",taxpayno);
                        map.put("mailingaddress",mailingaddress);
                        map.put("jym",jym);
                        map.put("taxpayer",taxpayer);
                        map.put("invoicetitle",invoicetitle);
                        map.put("invoicetype",invoicetype);
                        map.put("printflag",printflag);
                        map.put("emailtime",emailtime);
                        map.put("orderno",orderno);
                        map.put("emailretmsg",emailretmsg);
                        map.put("pdfurl",pdfurl);
                        map.put("voucherno",voucherno);
                        map.put("applydate",applydate);
                        map.put("invoiceamount",invoiceamount);
                        map.put("pdffile",pdffile);
                        map.put("vataddr",vataddr);
                        map.put("vatbank",vatbank);

                        // A map is added only after all of its keys were read, so a half-read
                        // object never enters the list.
                        dataList.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    if(dataList!=null&&dataList.size()>0){
                        mHisToryInvoiceAdapter.updata(dataList);
                        rv_history_invoice.setVisibility(View.VISIBLE);
                        llayout_no_data.setVisibility(View.GONE);
                    }else{
                        rv_history_invoice.setVisibility(View.GONE);
                        llayout_no_data.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
        // Logs the raw content for every success code, not only 94.
        LogCatUtil.INSTANCE.e("====",rslBe.getContent());
    }

    @Override
    public void onError(int code) {
        // Error and failure handling are left to the base fragment.
        super.onError(code);
    }

    @Override
    public void onFail(@Nullable String message, int code) {
        super.onFail(message, code);
    }

    @Nullable
    @Override
    public String setPageName() {
        // Page name "invoicing history", the same text as the title.
        return "开票历史";
    }

}
