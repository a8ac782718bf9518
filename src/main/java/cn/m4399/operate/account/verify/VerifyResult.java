package cn.m4399.operate.account.verify;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a passed check hands back to the login: its values, sent on as the "captcha" parameter.
 */
public class VerifyResult {
    private final JSONObject values = new JSONObject();

    public VerifyResult put(String key, String value) {
        try {
            values.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * @return the values as a JSON object text
     */
    public String getCaptcha() {
        return values.toString();
    }
}
