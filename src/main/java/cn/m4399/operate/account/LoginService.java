/*
 * Every request posts a form to one API base and carries a device string from DeviceEncoder; the
 * session check alone builds that string for the session's user. The device check and the session
 * check answer with a parsed LoginInfo. The two page requests go through requestUrl, which keeps
 * only the url field. No state is kept between calls.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ApiResult;
import cn.m4399.operate.AuthSession;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.User;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * The login requests: the device check, the login and switch page URLs and the session check.
 */
class LoginService {
    private static final String API = "https://m.sdk-api.example/openapiv2/";

    /**
     * Checks the device; with autoLogin the saved auto-login account goes along, and the server
     * logs it in when its token is still good.
     */
    void checkLogin(boolean autoLogin, ResultCallback<LoginInfo> callback) {
        HttpRequest request = HttpRequest.post().url(API + "login-check.html")
                .form("device", DeviceEncoder.getInstance().device());
        // Loaded whatever autoLogin says, but sent only when autoLogin is set and an account was
        // saved; otherwise the server sees only the device.
        User saved = AutoLoginStore.load();
        if (autoLogin && saved != null) {
            request.form("uid", saved.uid).form("token", saved.token);
        }
        request.execute(LoginInfo.class, callback);
    }

    void requestLoginUrl(String refreshToken, String udid, ResultCallback<String> callback) {
        requestUrl(HttpRequest.post().url(API + "login-url.html")
                .form("refresh_token", refreshToken)
                .form("udid", udid), callback);
    }

    /**
     * The flag travels as the string 1 or 0.
     */
    void requestSwitchUrl(boolean useSdkAccount, ResultCallback<String> callback) {
        requestUrl(HttpRequest.post().url(API + "switch-url.html")
                .form("use_sdk_account", useSdkAccount ? "1" : "0"), callback);
    }

    void checkSession(AuthSession session, ResultCallback<LoginInfo> callback) {
        // Identifies the session by its state and uid, and encodes the device for that uid rather
        // than for the device alone.
        HttpRequest.post().url(API + "session-check.html")
                .form("state", session.state)
                .form("uid", session.userId)
                .form("device", DeviceEncoder.getInstance().device(session.userId))
                .execute(LoginInfo.class, callback);
    }

    /**
     * Adds the device field, then reduces the answer to its url. On success that is the url field,
     * an empty string when the key is missing. On failure it is null, with the original result's
     * outcome kept.
     */
    private static void requestUrl(HttpRequest request, final ResultCallback<String> callback) {
        request.form("device", DeviceEncoder.getInstance().device())
                .execute(ApiResponse.class, new ResultCallback<ApiResponse>() {
                    @Override
                    public void onResult(ApiResult<ApiResponse> result) {
                        callback.onResult(new ApiResult<>(result,
                                result.isSuccess() ? result.getData().getJson().optString("url") : null));
                    }
                });
    }
}
