/*
 * Continues a login whose info is not auto-login once the quick-login prompt check returns; the
 * listeners it creates read the manager, activity and service back out of its fields.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.ResultCallback;

class ActivationCallback implements ResultCallback<Void> {
    final AuthResultCallback authCallback;
    final QuickLoginPrompt prompt;
    final LoginInfo info;

    ActivationCallback(AuthResultCallback authCallback, QuickLoginPrompt prompt, LoginInfo info) {
        this.authCallback = authCallback;
        this.prompt = prompt;
        this.info = info;
    }

    @Override
    public void onResult(ApiResult<Void> result) {
        if (result.isSuccess()) {
            // Confirm logs in with the alternate token pair and skip with the primary pair, which
            // the failure path below also uses.
            prompt.show(authCallback.activity,
                    new ConfirmClickListener(this),
                    new SkipClickListener(this));
            return;
        }

        authCallback.manager.loginWithOAuth(authCallback.activity, info.refreshToken, info.udid, authCallback.service);
    }
}
