/*
 * Confirm button of the quick-login prompt: after the base listener's click handling, it starts
 * OAuth with the alternate refresh token and udid from the fetched login info.
 */
package cn.m4399.operate.account;

import android.view.View;

class ConfirmClickListener extends QuickLoginPrompt.ButtonListener {
    final ActivationCallback callback;

    ConfirmClickListener(ActivationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        callback.authCallback.manager.loginWithOAuth(callback.authCallback.activity,
                callback.info.altRefreshToken, callback.info.altUdid, callback.authCallback.service);
    }
}
