/*
 * Builds a list whose first entry is the session the login answer already holds, followed by the
 * quickLogin accounts in order. Picking the first answers at once with that session; picking
 * another asks the server to log that account in. Requires info.quickLogin to be non-null, which
 * hasQuickLogin checks. Closing the list without a pick answers the callback with code 18.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.AuthSession;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.network.HttpRequest;

import org.json.JSONObject;

/**
 * Lets the user go on with the logged-in account or pick another account of the device.
 */
class QuickLoginDialog {

    void show(Activity activity, final LoginInfo info, final ResultCallback<AuthSession> callback) {
        // One slot more than the quick-login accounts; for example, two accounts give three names,
        // with index 0 for the current session.
        String[] names = new String[info.quickLogin.length() + 1];
        names[0] = info.session.name;
        for (int i = 1; i < names.length; i++) {
            // The index is shifted by one, so names[1] comes from quickLogin[0]; a missing name
            // shows as an empty string.
            names[i] = info.quickLogin.optJSONObject(i - 1).optString("name");
        }
        new AlertDialog.Builder(activity)
                .setTitle(ResUtil.stringId("m4399_ope_quick_login_choose"))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which follows the names array, so which - 1 is the quickLogin index.
                        if (which == 0) {
                            callback.onResult(new ApiResult<>(ApiResult.OK, info.session));
                        } else {
                            login(info.quickLogin.optJSONObject(which - 1), callback);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Code 18 marks a user cancel, as in Activation, but here it goes to the
                        // given callback rather than failing the login.
                        callback.onResult(new ApiResult<AuthSession>(18, false,
                                ResUtil.stringId("m4399_ope_login_failed_user_cancelled")));
                    }
                })
                .show();
    }

    /**
     * Logs in the chosen uid on this device. On failure the callback gets no session; on success
     * it gets the session parsed from this answer, not the one the dialog opened with.
     */
    private void login(JSONObject choice, final ResultCallback<AuthSession> callback) {
        HttpRequest.post().url("https://m.sdk-api.example/openapiv2/quick-login.html")
                .form("uid", choice.optString("uid"))
                .form("device", DeviceEncoder.getInstance().device())
                .execute(LoginInfo.class, new ResultCallback<LoginInfo>() {
                    @Override
                    public void onResult(ApiResult<LoginInfo> result) {
                        callback.onResult(new ApiResult<>(result, result.isSuccess() ? result.getData().session : null));
                    }
                });
    }
}
