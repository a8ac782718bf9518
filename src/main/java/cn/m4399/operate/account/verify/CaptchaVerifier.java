package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.ResultCallback;

/**
 * Shows the check that a login answer asks for and answers the callback with its result: a
 * VerifyResult, or cancelled when the check closes without passing.
 */
public class CaptchaVerifier {
    private static final String SMS_VERIFY_TYPE = "1";

    public void verify(Activity activity, final VerifyInfo info, String uid,
            final ResultCallback<VerifyResult> callback) {
        if (VerifyInfo.TYPE_BLOCK.equals(info.type)) {
            new BlockVerifyDialog(activity, info.url, callback).show();
        } else if (VerifyInfo.TYPE_CLICK.equals(info.type)) {
            new ClickVerifyDialog(activity, info.url, callback).show();
        } else if (VerifyInfo.TYPE_SM.equals(info.type)) {
            SmVerifyDialog dialog = new SmVerifyDialog(activity, info.url, info.abId, callback);
            dialog.setCancelable(true);
            dialog.show();
        } else if (VerifyInfo.TYPE_SMS.equals(info.type)) {
            showSmsCheck(activity, info, uid, callback);
        }
    }

    private void showSmsCheck(Activity activity, final VerifyInfo info, String uid,
            final ResultCallback<VerifyResult> callback) {
        final SMSCaptchaDialog dialog = new SMSCaptchaDialog(activity, uid);
        final boolean[] passed = {false};
        dialog.setPhoneNumber(info.phone);
        dialog.setListener(new SMSCaptchaDialog.Listener() {
            @Override
            public void onCancel() {
                // answered when the dialog is gone, below
            }

            @Override
            public void onSuccess() {
                passed[0] = true;
                callback.onResult(new ApiResult<>(ApiResult.CODE_SUCCESS,
                        new VerifyResult().put("phone", info.phone).put("type", SMS_VERIFY_TYPE)));
            }
        });
        // Cancelled, or closed on a wrong phone: either way the login ends.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (!passed[0]) {
                    callback.onResult(BaseVerifyDialog.cancelled());
                }
            }
        });
        dialog.show();
    }
}
