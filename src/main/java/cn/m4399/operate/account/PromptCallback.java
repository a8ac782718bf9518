/*
 * Continues LoginManager.startLogin after the quick-login prompt check. On success it shows the
 * prompt with a decline listener first and a confirm listener second. On failure it opens the
 * account switch page with useSdkAccount true.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.ResultCallback;

class PromptCallback implements ResultCallback<Void> {
    final LoginManager manager;
    final QuickLoginPrompt prompt;
    final Activity activity;

    PromptCallback(LoginManager manager, QuickLoginPrompt prompt, Activity activity) {
        this.manager = manager;
        this.prompt = prompt;
        this.activity = activity;
    }

    @Override
    public void onResult(ApiResult<Void> result) {
        if (result.isSuccess()) {
            prompt.show(activity,
                    new SwitchUserDeclineListener(this),
                    new SwitchUserConfirmListener(this));
            return;
        }

        manager.switchAccount(true, activity);
    }
}
