package cn.m4399.operate.account.verify;

import org.json.JSONObject;

/**
 * The check that a login answer asks for, read from its JSON object
 * {"type": "block"|"click"|"sm"|"sms", "url": ..., "ab_id": ..., "phone": ...}.
 */
public class VerifyInfo {
    public static final String TYPE_BLOCK = "block";
    public static final String TYPE_CLICK = "click";
    public static final String TYPE_SM = "sm";
    public static final String TYPE_SMS = "sms";

    public String type;
    /** Where the slide or click captcha loads from, or the page of the web check. */
    public String url;
    public String abId;
    /** The phone that the SMS check is for. */
    public String phone;

    /**
     * @return null when the answer holds no check
     */
    public static VerifyInfo parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        VerifyInfo info = new VerifyInfo();
        info.type = json.optString("type");
        info.url = json.optString("url");
        info.abId = json.optString("ab_id");
        info.phone = json.optString("phone");
        return info;
    }
}
