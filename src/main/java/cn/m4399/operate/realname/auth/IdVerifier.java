/*
 * Sends the real-name form to the server. verify posts the session state, the device and the
 * trimmed name and ID number. On every answer it shows the server's message as a toast. On success
 * it also stores the answer's "auth_result" in the session and dismisses the dialog while the
 * activity is alive. The caller's callback runs last, for success and refusal alike.
 */
package cn.m4399.operate.realname.auth;

import android.app.Activity;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ApiResult;
import cn.m4399.operate.AuthSession;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ToastUtil;
import cn.m4399.operate.aga.anti.view.IdCardNameEditText;
import cn.m4399.operate.aga.anti.view.IdCardSerialEditText;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * Sends the name and ID number of the real-name dialog to the server. Success records the answer
 * in the session and closes the dialog; a refusal keeps it. Either way the server's message shows.
 */
public final class IdVerifier {
    private static final String VERIFY_URL = "https://m.sdkapi.example/openapiv2/realname-verify.html";

    private IdVerifier() {
    }

    public static void verify(final Activity activity, final NameAuthDialog dialog, IdCardNameEditText name,
                              IdCardSerialEditText idCard, final ResultCallback<ApiResponse> callback) {
        // The session is captured before the request, so auth_result is written to this same
        // object whatever the encoder holds when the answer comes.
        final AuthSession session = DeviceEncoder.getInstance().getSession();
        HttpRequest.post().url(VERIFY_URL)
                .form("state", session.state)
                .form("device", DeviceEncoder.getInstance().device())
                .form("realname", name.getText().toString().trim())
                .form("idcard", idCard.getText().toString().trim())
                .execute(ApiResponse.class, new ResultCallback<ApiResponse>() {
                    @Override
                    public void onResult(ApiResult<ApiResponse> result) {
                        // The message is shown for success and refusal alike.
                        ToastUtil.show(result.getMessage());
                        if (result.isSuccess()) {
                            session.authResult = result.getData().getJson().optString("auth_result");
                            // The dialog is dismissed only while its activity is alive; after the
                            // activity finishes, it is left alone.
                            if (ActivityUtils.isAlive(activity)) {
                                dialog.dismiss();
                            }
                        }
                        // The callback runs after the session update, so the caller already sees
                        // the new auth_result.
                        callback.onResult(result);
                    }
                });
    }
}
