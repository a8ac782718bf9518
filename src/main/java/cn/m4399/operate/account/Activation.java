/*
 * The dialog's two buttons lead to two ends. Cancel fails the login at once with code 18. Confirm
 * posts the typed code with the session's state, and the server's answer either marks the session
 * activated and answers the callback, or fails the login. Failing clears the device's session and
 * reports through LoginManager's login callback, not through the callback passed to start.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ApiResult;
import cn.m4399.operate.AuthSession;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ToastUtil;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * Activates an account that is not activated yet with the activation code the user enters. The
 * callback gets the activated session; a wrong code or cancel ends the login as failed, with no
 * session left.
 */
class Activation {

    /**
     * The dialog cannot be cancelled, so back or an outside tap cannot close it; one of the two
     * buttons must be pressed, and each ends this attempt.
     */
    void start(Activity activity, final AuthSession session, final ResultCallback<AuthSession> callback) {
        final EditText input = new EditText(activity);
        input.setHint(ResUtil.stringId("m4399_ope_activation_hint"));
        new AlertDialog.Builder(activity)
                .setTitle(ResUtil.stringId("m4399_ope_activation_title"))
                .setView(input)
                .setCancelable(false)
                .setNegativeButton(ResUtil.stringId("m4399_ope_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Code 18 with the user-cancelled message; the session rides along as data
                        // even though fail clears it from the device.
                        fail(new ApiResult<>(18, false,
                                ResUtil.getString(ResUtil.stringId("m4399_ope_login_failed_user_cancelled")), session));
                    }
                })
                .setPositiveButton(ResUtil.stringId("m4399_ope_activation_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The code is sent as typed, empty or not; the dialog has closed by then,
                        // so a wrong code gives no second try in this dialog.
                        activate(session, input.getText().toString(), callback);
                    }
                })
                .show();
    }

    /**
     * The session's state names the account to the server; only on success is the same session
     * object changed, so the caller gets back the instance it passed to start.
     */
    private void activate(final AuthSession session, String code, final ResultCallback<AuthSession> callback) {
        HttpRequest.post().url("https://m.sdk-api.example/openapiv2/account-activate.html")
                .form("state", session.state)
                .form("code", code)
                .execute(ApiResponse.class, new ResultCallback<ApiResponse>() {
                    @Override
                    public void onResult(ApiResult<ApiResponse> result) {
                        if (result.isSuccess()) {
                            session.activated = true;
                            // Wraps the server's result with the now activated session as its
                            // data.
                            callback.onResult(new ApiResult<>(result, session));
                        } else {
                            // The server's message is toasted before the login ends, since the
                            // dialog is already gone.
                            ToastUtil.show(result.getMessage());
                            fail(new ApiResult<>(result, session));
                        }
                    }
                });
    }

    /**
     * Both cancel and a rejected code end here. The device session is cleared first so no
     * half-logged-in session outlives the failed activation, then LoginManager is told.
     */
    private static void fail(ApiResult<AuthSession> result) {
        DeviceEncoder.getInstance().setSession(null);
        LoginManager.getInstance().notifyLoginCallback(result);
    }
}
