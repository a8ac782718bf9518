package cn.m4399.operate.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.model.PayResult;

import org.json.JSONObject;

/**
 * The pay of a web channel: the order's pay page in a NormalPayWebDialog, and the result that the
 * page's display URL answers.
 */
public class NormalPayImpl extends WebPayImpl {
    public NormalPayImpl(FragmentActivity activity, int payType) {
        super(activity, payType);
    }

    @Override
    public void openPayPage(int payType, String url) {
        NormalPayWebDialog dialog = NormalPayWebDialog.newInstance(false, url, payType);
        dialog.setCallback(payListener);
        dialog.show(activity.getSupportFragmentManager(), "NormalPayWebDialog");
    }

    @Override
    protected void handleDisplayData(String displayUrl, JSONObject response) {
        int code = response.optInt("status", PayResult.CODE_UNKNOWN);
        deliverResult(new PayResult(payType, code, PayResult.resultMessage(code), orderId, ""));
    }
}
