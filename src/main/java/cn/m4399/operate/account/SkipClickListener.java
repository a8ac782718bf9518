/*
 * Skip button of the quick-login prompt: after the base click handling, it starts OAuth with the
 * primary refresh token and udid, as a failed prompt check does.
 */
package cn.m4399.operate.account;

import android.view.View;

class SkipClickListener extends QuickLoginPrompt.ButtonListener {
    final ActivationCallback callback;

    SkipClickListener(ActivationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        callback.authCallback.manager.loginWithOAuth(callback.authCallback.activity,
                callback.info.refreshToken, callback.info.udid, callback.authCallback.service);
    }
}
