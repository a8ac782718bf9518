package cn.m4399.operate;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * The user's balance of game coins, as the server writes it ("100.00").
 */
public class BalanceRequest extends RequestTask.Request<String> {
    public BalanceRequest(RequestParams params) {
        super("https://m.sdk-api.example/openapiv2/recharge-balance.html", params);
    }

    @Override
    protected String parse(JSONObject content) {
        return content.optString("balance");
    }
}
