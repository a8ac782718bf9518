package cn.m4399.operate.support.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * A dialog with action buttons whose content is bound after its views are found.
 */
public abstract class ActionDialog extends AbsDialog {

    public ActionDialog(Activity activity, Options options) {
        super(activity, options);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindContent();
    }

    /**
     * Binds the content of the dialog; runs once, after initViews and initData.
     */
    protected void bindContent() {
    }
}
