/*
 * Runs the SMS captcha pay in two calls that must come in order. requestCaptcha creates the order
 * for the saved phone and stores the order id and captcha session; submitCaptcha sends both back
 * with the typed captcha. Every answer goes to the CaptchaView, which must be set beforehand.
 * handleResult then either queries the order's state or delivers a failed result, and Factory is
 * what PresenterFactory registers for the SMS pay type.
 */
package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.model.PayResult;
import cn.m4399.operate.recharge.model.RechargeOrder;
import cn.m4399.operate.recharge.ui.fragment.concrete.confirm.CaptchaView;
import cn.m4399.operate.support.network.HttpRequest;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * The SMS captcha pay: creating the order sends a captcha to the phone; submitting the captcha
 * confirms the pay, whose end is the order's state.
 */
public class SmsPresenter extends BasePayImpl {
    private static final String PAY_URL = "https://m.sdk-api.example/openapiv2/recharge-sms-pay.html";
    private CaptchaView captchaView;
    private String captchaSession;

    public SmsPresenter(FragmentActivity activity, int payType) {
        super(activity, payType);
    }

    public void setCaptchaView(CaptchaView captchaView) {
        this.captchaView = captchaView;
    }

    /** Null until a captcha was sent. */
    public String getCaptchaSession() {
        return captchaSession;
    }

    /** Creates the order for the phone saved in PhoneCache; the server sends it the captcha. */
    public void requestCaptcha(RechargeOrder order, FragmentListener listener) {
        this.order = order;
        this.listener = listener;
        // Returns when checkParams fails, after order and listener are already stored.
        if (!checkParams()) {
            return;
        }
        captchaView.onGetCaptcha();
        RequestParams params = buildOrderParams(String.valueOf(payType), payInfo);
        // PhoneCache must have been readied and filled by the recharge start, since getInstance
        // returns null before init.
        params.put("phone", PhoneCache.getInstance().getPhone());
        new RequestTask<>(activity, new JsonOrderRequest(params), new RequestTask.Callback<JSONObject>() {
            @Override
            public void onComplete(boolean success, int statusCode, String describe, JSONObject response) {
                if (success) {
                    orderId = response.optString("order");
                    // Stored only on success; submitCaptcha sends whatever is held here, so it
                    // needs a successful request first.
                    captchaSession = response.optString("session");
                    onOrderCreated();
                }
                captchaView.onCaptchaResult(success, describe);
                // Checked apart from success, so a 4002 answer both tells the view of the failure
                // and delivers the repeat mark.
                if (statusCode == PayResult.CODE_4002) {
                    deliverResult(PayResult.MARK_REPEAT);
                }
            }
        }).start(null);
    }

    /** The answer's status: 1 accepted, 5 wrong captcha; others end the pay. */
    public void submitCaptcha(String captcha) {
        HttpRequest.post().url(PAY_URL)
                .form("state", DeviceEncoder.getInstance().authSession().state)
                .form("order", orderId)
                .form("session", captchaSession)
                .form("captcha", captcha)
                .execute(ApiResponse.class, new ResultCallback<ApiResponse>() {
                    @Override
                    public void onResult(ApiResult<ApiResponse> result) {
                        // A failed request counts as status 0, so the view hears of a failure with
                        // the request's message; only status 1 counts as success.
                        int status = result.isSuccess() ? result.getData().getJson().optInt("status") : 0;
                        captchaView.onValidateResult(status == 1, status, result.getMessage());
                    }
                });
    }

    public void handleResult(boolean success, int chStatus, String msg) {
        if (success) {
            queryResult();
        } else {
            // The failed result carries the order id stored by requestCaptcha and the message
            // given here.
            deliverResult(new PayResult(payType, PayResult.CODE_PAY_FAILED, msg, orderId, ""));
        }
    }

    public static class Factory implements BasePayImpl.Factory {
        @Override
        public BasePayImpl create(FragmentActivity activity, int payType) {
            return new SmsPresenter(activity, payType);
        }
    }
}
