/*
 * Receives the result of the name-auth labels request. On success with a live activity, it opens a
 * NameAuthDialog built from the returned AuthInfo. The dialog is stored in the controller's
 * nameAuthDialog field, where NameAuthClickListener later finds the input fields.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ApiResult;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.realname.auth.AuthInfo;
import cn.m4399.operate.realname.auth.NameAuthDialog;
import cn.m4399.operate.support.app.AbsDialog;

class NameAuthCallback implements ResultCallback<AuthInfo> {

    final AntiDialogController controller;

    NameAuthCallback(AntiDialogController controller) {
        this.controller = controller;
    }

    @Override
    public void onResult(ApiResult<AuthInfo> result) {
        if (result.isSuccess()) {
            Activity activity = DeviceEncoder.getInstance().getActivity();
            if (!ActivityUtils.isAlive(activity)) {
                return;
            }

            // A dialog that is already showing is kept rather than stacked, and a failed result
            // does nothing.
            if (controller.nameAuthDialog == null || !controller.nameAuthDialog.isShowing()) {
                AuthInfo info = result.getData();
                controller.nameAuthDialog = new NameAuthDialog(activity, info,
                        new AbsDialog.Options().positive(info.okButton.name, new NameAuthClickListener(this, activity)));
                controller.nameAuthDialog.show();
            }
        }
    }

}
