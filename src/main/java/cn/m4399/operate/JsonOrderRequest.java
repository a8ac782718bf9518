package cn.m4399.operate;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Creates an order; gives the whole answer: "order", "url" and, for an SMS channel, "session".
 */
public class JsonOrderRequest extends RequestTask.Request<JSONObject> {
    public JsonOrderRequest(RequestParams params) {
        super(StringOrderRequest.URL, params);
    }

    @Override
    protected JSONObject parse(JSONObject content) {
        return content;
    }
}
