/*
 * check must run before show, because show puts the account name from check into the message, and
 * that name is null until a check succeeds. A failed check still answers the callback, passing the
 * failure on with no data. show binds the two listeners to the dialog's buttons, and each listener
 * dismisses the shared dialog when tapped.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ApiResult;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * Offers to log in quickly with the device's latest account: check asks the server whether there
 * is one, show lets the user choose, the first button for the quick login.
 */
class QuickLoginPrompt {
    private String account;

    void check(final ResultCallback<Void> callback) {
        HttpRequest.post().url("https://m.sdk-api.example/openapiv2/quick-login-check.html")
                .form("device", DeviceEncoder.getInstance().device())
                .execute(ApiResponse.class, new ResultCallback<ApiResponse>() {
                    @Override
                    public void onResult(ApiResult<ApiResponse> result) {
                        if (result.isSuccess()) {
                            // Kept for show; an answer without a name leaves an empty string.
                            account = result.getData().getJson().optString("name");
                        }
                        callback.onResult(new ApiResult<Void>(result));
                    }
                });
    }

    void show(Activity activity, ButtonListener first, ButtonListener second) {
        // The quick-login choice sits on the negative button and the other-account choice on the
        // positive, which is why first is bound to negative below.
        ConfirmDialog dialog = new ConfirmDialog(activity, new AbsDialog.Options()
                .title(ResUtil.stringId("m4399_ope_quick_login_title"))
                .negative(ResUtil.stringId("m4399_ope_quick_login_quick"), null)
                .positive(ResUtil.stringId("m4399_ope_quick_login_other"), null),
                ResUtil.getString(ResUtil.stringId("m4399_ope_quick_login_message"), account));
        dialog.show();
        // The listeners need the dialog to dismiss it, so it is handed over before they are
        // attached.
        first.dialog = dialog;
        second.dialog = dialog;
        dialog.setOnClickListener(ResUtil.id("m4399_id_tv_negative"), first);
        dialog.setOnClickListener(ResUtil.id("m4399_id_tv_positive"), second);
    }

    /**
     * A button of the prompt; it closes the prompt.
     */
    static class ButtonListener implements View.OnClickListener {
        /**
         * Set by show; a listener used without show has no dialog.
         */
        Dialog dialog;

        @Override
        public void onClick(View view) {
            dialog.dismiss();
        }
    }
}
