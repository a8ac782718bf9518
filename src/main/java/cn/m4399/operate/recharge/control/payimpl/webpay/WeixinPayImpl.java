package cn.m4399.operate.recharge.control.payimpl.webpay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import cn.m4399.operate.WebPayCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.BasePayImpl;
import cn.m4399.operate.PackageUtil;
import cn.m4399.operate.RequestTask;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.JsonOrderRequest;
import cn.m4399.operate.recharge.model.PayResult;
import com.loopj.android.http.RequestParams;
import cn.m4399.operate.WebPayHandler;

import org.json.JSONObject;

public class WeixinPayImpl extends WebPayImpl {
    public WeixinPayImpl(FragmentActivity activity, int payType) {
        super(activity, payType);
        this.payHandler = new WebPayHandler();
    }

    /**
     * Returns true when pay must stop. A blocked config delivers USER_CANCELED, and failed
     * parameters stop without a result from here. Returns false only when the config is not
     * blocked and checkParams passes.
     */
    private boolean handleDirectPay() {
        if (payConfig.isBlocked()) {
            deliverResult(PayResult.USER_CANCELED);
            return true;
        } else if (checkParams()) {
            return false;
        } else {
            return true;
        }
    }

    private boolean checkWechatInstalled() {
        Intent intent = new Intent();
        intent.setData(Uri.parse("weixin://"));
        PackageInfo wechat = PackageUtil.getPackageInfo("com.tencent.mm");
        if (wechat != null) {
            Logger.debug("Wechat app installed: %s, %s, %s", wechat.packageName, wechat.versionName, wechat.versionCode);
            if (canResolveIntent(activity, intent)) {
                Logger.debug("Support weixin:// protocol");
                return true;
            }
            Toast.makeText(activity,
                    ResUtil.stringId("m4399_rec_wx_install_tips"),
                    Toast.LENGTH_LONG).show();
            Logger.debug("Do not Support weixin:// protocol");
        }
        return false;
    }

    private boolean canResolveIntent(Context context, Intent intent) {
        return context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    @Override
    public boolean pay() {
        // The second check runs only when handleDirectPay allows the payment to continue.
        if (!handleDirectPay() && checkWechatInstalled()) {
            final RequestParams requestParams = buildOrderParams(String.valueOf(this.payType), this.payInfo);
            new RequestTask<>(activity, new JsonOrderRequest(requestParams),
                    new RequestTask.Callback<JSONObject>() {
                        @Override
                        public void onComplete(boolean success, int statusCode,
                                               String describe, JSONObject response) {
                            if (success) {
                                // optString yields an empty string when a key is absent, so a
                                // missing "order" or "url" is not rejected here.
                                orderId = response.optString("order");
                                onOrderCreated();
                                openPayPage(payType, response.optString("url"));
                            } else {
                                reportOrderError(requestParams, response, statusCode);
                                if (statusCode == 4002) {
                                    deliverResult(PayResult.MARK_REPEAT);
                                } else {
                                    onOrderError(describe);
                                }
                            }
                        }
                    }).start(ResUtil.getString(ResUtil.stringId("m4399_rec_on_processing")));
            return true;
        }
        // Returns true on every path, including when a check stops the order request.
        return true;
    }

    /**
     * Passed to the web dialog in openPayPage. Neither a display url nor leaving produces a result
     * directly; both call queryResult.
     */
    protected WebPayCallback webListener = new WebPayCallback() {
        @Override
        public void onDisplayUrl(String url) {
            queryResult();
        }

        @Override
        public void onResult(int statusCode, String describe) {
            // Unlike payListener, the fifth field carries the SMS hint rather than an empty
            // string.
            PayResult result = new PayResult(payType, statusCode, describe, orderId, getSmsHint());
            deliverResult(result);
        }

        @Override
        public void onLeave() {
            queryResult();
        }
    };

    private String getSmsHint() {
        // Concatenates the localized prefix with the value of PayResult.CODE_3004.
        return ResUtil.getString(ResUtil.stringId("m4399_rec_sms_hint_prefix"))
                + PayResult.CODE_3004;
    }

    @Override
    public void openPayPage(int payType, String url) {
        // Passes cardType false. The dialog is registered under the tag "GlassPayWebDialog".
        NormalPayWebDialog dialog = NormalPayWebDialog.newInstance(false, url, payType);
        dialog.setCallback(webListener);
        dialog.show(activity.getSupportFragmentManager(), "GlassPayWebDialog");
    }

    @Override
    protected void handleDisplayData(String displayUrl, JSONObject response) {
        // Do nothing.
    }

    /**
     * Creates a WeixinPayImpl for the given activity and payType through BasePayImpl.Factory.
     */
    public static class Factory implements BasePayImpl.Factory {
        @Override
        public BasePayImpl create(FragmentActivity activity, int payType) {
            return new WeixinPayImpl(activity, payType);
        }
    }
}
