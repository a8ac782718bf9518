/*
 * Prompt button that, after the base click handling, requests the account switch page with
 * useSdkAccount false, the only caller here passing false.
 */
package cn.m4399.operate.account;

import android.view.View;

class SwitchUserDeclineListener extends QuickLoginPrompt.ButtonListener {
    final PromptCallback callback;

    SwitchUserDeclineListener(PromptCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        callback.manager.switchAccount(false, callback.activity);
    }
}
