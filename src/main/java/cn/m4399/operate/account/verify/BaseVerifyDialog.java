package cn.m4399.operate.account.verify;

import android.content.Context;
import android.content.DialogInterface;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * A captcha dialog that answers its callback; closing it answers cancelled.
 */
public abstract class BaseVerifyDialog extends AbsDialog {
    /** The code of a check that the user closed, as the web check answers it. */
    static final int CODE_CANCELLED = 3;

    protected final ResultCallback<VerifyResult> callback;

    public BaseVerifyDialog(Context context, AbsDialog.Options options, ResultCallback<VerifyResult> callback) {
        super(context, options.cancelable(true));
        this.callback = callback;
    }

    @Override
    protected void initViews() {
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onResult(cancelled());
            }
        });
    }

    static ApiResult<VerifyResult> cancelled() {
        return new ApiResult<>(CODE_CANCELLED, false, ResUtil.stringId("m4399_ope_verify_cancelled"));
    }
}
