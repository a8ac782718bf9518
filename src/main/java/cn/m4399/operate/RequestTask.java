/*
 * Wraps one POST made with the async HTTP client. start shows an optional progress dialog, and
 * each success and failure overload of the handler funnels into complete, which dismisses the
 * dialog and turns the body into a single callback. A Request subclass supplies the URL, the
 * parameters and how to parse the payload.
 */
package cn.m4399.operate;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Posts a recharge request with a progress dialog and hands its answer to the callback on the main
 * thread: success when the answer's code is 200, its data then parsed from "result" (or the body).
 */
public class RequestTask<T> {
    private final FragmentActivity activity;
    private final Request<T> request;
    private final Callback<T> callback;

    public RequestTask(FragmentActivity activity, Request<T> request, Callback<T> callback) {
        this.activity = activity;
        this.request = request;
        this.callback = callback;
    }

    /**
     * @param progressMsg the progress dialog's message; null shows none
     */
    public void start(String progressMsg) {
        final ProgressDialog dialog = progressMsg == null ? null : ProgressDialog.show(activity, null, progressMsg);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(request.url, request.params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject body) {
                complete(statusCode, body);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject body) {
                complete(statusCode, body);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String body, Throwable throwable) {
                // A failure body that is not JSON is dropped, so it is reported as the network
                // error.
                complete(statusCode, null);
            }

            private void complete(int statusCode, JSONObject body) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // With no JSON body, the HTTP status is passed as the code together with the
                // localized network error text.
                if (body == null) {
                    callback.onComplete(false, statusCode, ResUtil.getString(ResUtil.stringId("m4399_ope_verify_network_err_text")), null);
                    return;
                }
                // The body's own code decides success even on an HTTP failure. For example, a 200
                // response with {"code":4002} fails with code 4002, while a JSON error page with
                // no code keeps the HTTP status.
                int code = body.optInt("code", statusCode);
                JSONObject result = body.optJSONObject("result");
                boolean success = code == ApiResult.OK;
                // parse runs only on success and gets "result" when that is an object, otherwise
                // the whole body; on failure data is null.
                callback.onComplete(success, code, body.optString("message"),
                        success ? request.parse(result != null ? result : body) : null);
            }
        });
    }

    public interface Callback<T> {
        void onComplete(boolean success, int statusCode, String describe, T data);
    }

    /**
     * A request: its URL, its parameters and what its answer gives.
     */
    public abstract static class Request<T> {
        final String url;
        final RequestParams params;

        protected Request(String url, RequestParams params) {
            this.url = url;
            this.params = params;
        }

        protected abstract T parse(JSONObject content);
    }
}
