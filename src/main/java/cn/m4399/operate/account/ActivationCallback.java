package cn.m4399.operate.account;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.ResultCallback;

/**
 * Result of the quick login check made in AuthResultCallback. It decides which token and udid pair
 * goes to loginWithOAuth.
 */
class ActivationCallback implements ResultCallback<Void> {
    final AuthResultCallback outer;
    final QuickLoginPrompt helper;
    final LoginInfo info;

    ActivationCallback(AuthResultCallback outer, QuickLoginPrompt helper, LoginInfo info) {
        this.outer = outer;
        this.helper = helper;
        this.info = info;
    }

    @Override
    public void onResult(ApiResult<Void> result) {
        // If the check succeeds, the user chooses. Confirm uses the alternate pair and skip uses
        // the primary pair.
        if (result.isSuccess()) {
            helper.show(outer.activity,
                    new ConfirmClickListener(this),
                    new SkipClickListener(this));
            return;
        }

        // If the check fails, login goes straight on with the primary pair.
        outer.manager.loginWithOAuth(outer.activity, info.refreshToken, info.udid, outer.service);
    }
}
