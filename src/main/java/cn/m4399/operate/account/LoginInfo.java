/*
 * Used as the response type of the login requests. Any HTTP 200 counts as success whatever the
 * body's code, so callers read the outcome from the flags and fields below. Parsing fills the
 * session in place. When a config object comes along, parsing also writes the login and game box
 * settings straight into the DeviceEncoder singleton, so parsing an answer changes shared state.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.AuthSession;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.account.verify.VerifyInfo;
import cn.m4399.operate.support.network.ResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A login answer: an auto-login or a session, the refresh token and udid pairs that the login
 * page opens with, the quick-login choices, and the check to pass first when the server asks.
 */
public class LoginInfo implements ResponseHandler {
    String refreshToken, udid;
    String altRefreshToken, altUdid;
    /**
     * Created up front, so an answer without a session object leaves an empty session rather than
     * null.
     */
    AuthSession session = new AuthSession();
    /** Other accounts of the device to choose from, each {uid, name}. */
    JSONArray quickLogin;
    VerifyInfo verifyInfo;
    private boolean autoLogin;

    @Override
    public boolean isSuccess(int statusCode, JSONObject body) {
        // Only the status is checked, not the body's code.
        return statusCode == 200;
    }

    @Override
    public void parse(JSONObject content) {
        autoLogin = content.optBoolean("auto_login");
        refreshToken = content.optString("refresh_token");
        udid = content.optString("udid");
        altRefreshToken = content.optString("alt_refresh_token");
        altUdid = content.optString("alt_udid");
        // optJSONArray gives null when the key is absent, which hasQuickLogin allows for.
        quickLogin = content.optJSONArray("quick_login");
        verifyInfo = VerifyInfo.parse(content.optJSONObject("verify"));
        JSONObject json = content.optJSONObject("session");
        // Without a session object, every session field keeps its default.
        if (json != null) {
            session.state = json.optString("state");
            session.userId = json.optString("uid");
            session.name = json.optString("name");
            session.token = json.optString("token");
            session.account = json.optString("account");
            session.activated = json.optBoolean("activated");
            session.greeting = json.optString("greeting");
            session.phoneBound = json.optInt("phone_bound");
            session.nameAuthEnabled = json.optBoolean("name_auth");
            session.useSimpleTip = json.optBoolean("simple_tip");
        }
        JSONObject config = content.optJSONObject("config");
        // An absent config leaves the shared settings as they were. A present one overwrites all
        // three, with false or an empty string for any missing key.
        if (config != null) {
            DeviceEncoder encoder = DeviceEncoder.getInstance();
            encoder.loginConfig().gameBoxLogin = config.optBoolean("game_box_login");
            encoder.loginConfig().withSuid = config.optBoolean("with_suid");
            encoder.gameBoxInfo().downloadUrl = config.optString("game_box_url");
        }
    }

    boolean isAutoLogin() {
        return autoLogin;
    }

    boolean hasQuickLogin() {
        // False both when the key was missing and when the array is empty; QuickLoginDialog
        // indexes this array directly, so check this first.
        return quickLogin != null && quickLogin.length() > 0;
    }

    boolean needsVerify() {
        return verifyInfo != null;
    }
}
