package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseHandler;

import org.json.JSONObject;

/**
 * The plain JSON answer: success on HTTP 200, the parsed content kept as it is.
 */
public class ApiResponse implements ResponseHandler {
    private JSONObject json;

    @Override
    public boolean isSuccess(int statusCode, JSONObject body) {
        return statusCode == 200;
    }

    @Override
    public void parse(JSONObject content) {
        json = content;
    }

    public JSONObject getJson() {
        return json;
    }

    public JSONObject json() { return getJson(); }
}
