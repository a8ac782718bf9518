/*
 * Prompt button that, after the base click handling, requests the account switch page with
 * useSdkAccount true, like a failed prompt check.
 */
package cn.m4399.operate.account;

import android.view.View;

class SwitchUserConfirmListener extends QuickLoginPrompt.ButtonListener {
    final PromptCallback callback;

    SwitchUserConfirmListener(PromptCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        callback.manager.switchAccount(true, callback.activity);
    }
}
