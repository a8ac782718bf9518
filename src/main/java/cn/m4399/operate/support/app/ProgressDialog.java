/*
 * A dialog with a progress message and a spinning indicator. Its Options set only the layout, so
 * it uses the base theme and cannot be cancelled.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.widget.ImageView;

import cn.m4399.operate.ResUtil;
import cn.m4399.operate.support.component.progress.CircularProgress;

/**
 * A spinner with a message, not cancelable.
 */
public class ProgressDialog extends AbsDialog {
    private final int messageRes;

    public ProgressDialog(Activity activity, int messageRes) {
        super(activity, new Options().layout(ResUtil.layoutId("m4399_ope_support_dialog_progress")));
        this.messageRes = messageRes;
    }

    @Override
    protected void initViews() {
        setViewText(ResUtil.id("m4399_id_tv_progress_message"), messageRes);
        // The spinner starts when the dialog is first created, not at construction.
        CircularProgress.start((ImageView) findViewById(ResUtil.id("m4399_id_iv_progress")));
    }
}
