/*
 * Base for payment methods that finish in a web page. pay creates an order through a RequestTask,
 * extracts the order id from the returned url, and passes that url to the subclass's openPayPage.
 * payListener turns web dialog events into PayResult deliveries. A captured display url is fetched
 * as JSON by captureAcDisplayUrl and handed to the subclass's handleDisplayData. Order failures
 * are reported to EventReporter under "pay.order".
 */
package cn.m4399.operate.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.WebPayCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.TextUtil;
import cn.m4399.operate.BasePayImpl;
import cn.m4399.operate.RequestTask;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.StringOrderRequest;
import cn.m4399.operate.recharge.model.PayResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.WebPayHandler;
import cn.m4399.operate.EventReporter;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebPayImpl extends BasePayImpl {

    public WebPayImpl(FragmentActivity activity, int payType) {
        super(activity, payType);
        this.payHandler = new WebPayHandler();
    }

    @Override
    public boolean pay() {
        // When the base implementation has already handled the payment, no order is created here.
        if (super.pay()) {
            return true;
        }
        final RequestParams params = buildOrderParams(String.valueOf(payType), this.payInfo);
        new RequestTask<>(activity, new StringOrderRequest(params),
                new RequestTask.Callback<String>() {

                    @Override
                    public void onComplete(boolean success, int statusCode,
                                           String describe, String url) {
                        if (success) {
                            orderId = TextUtil.between(url, "order=", "&");
                            onOrderCreated();
                            openPayPage(payType, url);
                        } else {
                            JSONObject response = new JSONObject();
                            try {
                                response.put("params", params.toString());
                                RequestParams errorParams = new RequestParams();
                                errorParams.put("statusCode", statusCode);
                                errorParams.put("errorResponse", describe);
                                errorParams.put("url", url);
                                response.put("response", errorParams.toString());
                                EventReporter.report("pay.order", response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Status 4002 delivers the MARK_REPEAT result instead of going through
                            // onOrderError.
                            if (statusCode == 4002) {
                                deliverResult(PayResult.MARK_REPEAT);
                            } else {
                                onOrderError(describe);
                            }
                        }
                    }
                }).start(ResUtil.getString(ResUtil.stringId("m4399_rec_on_processing")));

        // Always returns true; the outcome arrives later through deliverResult from the request
        // callback.
        return true;
    }

    /**
     * Adapts web dialog events to results. A display url is fetched and parsed, an explicit result
     * is delivered with the current orderId, and leaving the page is reported as CODE_SUBMITTED
     * rather than as a failure.
     */
    protected WebPayCallback payListener = new WebPayCallback() {
        @Override
        public void onDisplayUrl(String url) {
            captureAcDisplayUrl(url);
        }

        @Override
        public void onResult(int statusCode, String describe) {
            PayResult result = new PayResult(payType, statusCode, describe, orderId, "");
            deliverResult(result);
        }

        @Override
        public void onLeave() {
            PayResult result = new PayResult(payType, PayResult.CODE_SUBMITTED,
                    ResUtil.getString(ResUtil.stringId("m4399_rec_result_leave_wap")), orderId, "");
            deliverResult(result);
        }
    };

    /**
     * Called only after the order is created and orderId is set, with the url returned by the
     * order request.
     */
    public abstract void openPayPage(int payType, String url);

    /**
     * Fetches the display url asynchronously. The progress dialog is shown in onStart and
     * dismissed in onFinish, which runs after either success or failure. A JSON body goes to
     * handleDisplayData; any failure delivers CODE_FETCH_DATE_FAILED.
     */
    protected void captureAcDisplayUrl(final String url) {
        Logger.info("WebPayImpl, onCaptureAcDisplayUrl: " + url);
        final ProgressDialog progressDialog = new ProgressDialog(activity,
                ResUtil.stringId("m4399_rec_on_parsing_result"));

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressDialog.show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  final JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.info("onCaptureAcDisplayUrl, onSuccess: [ statusCode=" + statusCode
                        + ", response=" + response + "]");
                handleDisplayData(url, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.info("onCaptureAcDisplayUrl, onFailure: [ statusCode=" + statusCode
                        + ", errorResponse=" + errorResponse + "]");
                notifyFailure();
            }

            // This overload covers failures whose body is not JSON, so both failure paths end in
            // the same result.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.info("onCaptureAcDisplayUrl, onFailure: [ statusCode=" + statusCode
                        + ", responseString=" + responseString + "]");
                notifyFailure();
            }

            private void notifyFailure() {
                PayResult result = new PayResult(payType, PayResult.CODE_FETCH_DATE_FAILED,
                        PayResult.resultMessage(PayResult.CODE_FETCH_DATE_FAILED), orderId, null);
                deliverResult(result);
            }
        });
    }

    /**
     * Handles the JSON response loaded from the captured 'ac=display' url.
     */
    protected abstract void handleDisplayData(String displayUrl, JSONObject response);

}
