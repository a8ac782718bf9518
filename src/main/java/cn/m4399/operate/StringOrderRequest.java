package cn.m4399.operate;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Creates an order; gives the URL of its pay page, which names the order ("order=...").
 */
public class StringOrderRequest extends RequestTask.Request<String> {
    static final String URL = "https://m.sdk-api.example/openapiv2/recharge-order.html";

    public StringOrderRequest(RequestParams params) {
        super(URL, params);
    }

    @Override
    protected String parse(JSONObject content) {
        return content.optString("url");
    }
}
