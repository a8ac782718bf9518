package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.AuthSession;
import cn.m4399.operate.ResultCallback;

/**
 * The account package's door for the rest of the SDK.
 */
public final class AccountApi {
    private AccountApi() {
    }

    /**
     * Logs in, starting from the device check; a switch (type 23) starts the switch flow of
     * LoginManager.startLogin instead. The callback gets the session with the code of
     * LoginManager.notifyLoginCallback.
     */
    public static void request(Activity activity, int loginType, ResultCallback<AuthSession> callback) {
        if (loginType == 23) {
            LoginManager.getInstance().startLogin(activity, loginType, callback);
        } else {
            LoginManager.getInstance().login(activity, loginType, callback);
        }
    }
}
