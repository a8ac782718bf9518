/*
 * Handles the device login check started by LoginManager.login. It closes the loading dialog and
 * reports failures to the manager. Auto-login info goes straight into the account step. Otherwise
 * it chooses between game box OAuth, the quick-login prompt and a web OAuth login.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ApiResult;
import cn.m4399.operate.AuthSession;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.app.ProgressDialog;

class AuthResultCallback implements ResultCallback<LoginInfo> {
    final LoginManager manager;
    final Activity activity;
    final ProgressDialog dialog;
    final LoginService service;

    AuthResultCallback(LoginManager manager, Activity activity, ProgressDialog dialog, LoginService service) {
        this.manager = manager;
        this.activity = activity;
        this.dialog = dialog;
        this.service = service;
    }

    @Override
    public void onResult(ApiResult<LoginInfo> result) {
        // The dialog belongs to the activity, so it is only dismissed while that activity is still
        // alive.
        if (ActivityUtils.isAlive(activity)) {
            dialog.dismiss();
        }

        if (!result.isSuccess()) {
            manager.notifyLoginCallback(new ApiResult<AuthSession>(result));
            return;
        }

        final LoginInfo info = result.getData();
        if (info.isAutoLogin()) {
            manager.onAccountInfoFetched(new ApiResult<LoginInfo>(
                    20,
                    result.isSuccess(), result.getMessage(), result.getData()));
        } else {
            // The branch order follows LoginManager.startLogin but uses the OAUTH action, and the
            // prompt here carries the fetched info into its listeners.
            if (manager.canSwitchUser()) {
                LoginManager.startGameBoxOAuth(activity, "com.m4399.gamecenter.action.OAUTH");
            } else if (manager.isQuickLoginEnabled()) {
                final QuickLoginPrompt prompt = new QuickLoginPrompt();
                prompt.check(new ActivationCallback(this, prompt, info));
            } else {
                manager.loginWithOAuth(activity, info.refreshToken, info.udid, service);
            }
        }
    }
}
