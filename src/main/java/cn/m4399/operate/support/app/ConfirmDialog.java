/*
 * Shows a text message in a stub that is inflated after the base dialog has built its buttons and
 * run initViews and initData.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.widget.TextView;

import cn.m4399.operate.ResUtil;

/**
 * A message with the buttons of its Options.
 */
public class ConfirmDialog extends ActionDialog {
    private final String message;

    public ConfirmDialog(Activity activity, Options options, String message) {
        super(activity, options);
        this.message = message;
    }

    @Override
    protected void bindContent() {
        // The message text view exists only after this stub is inflated.
        inflateStub(ResUtil.id("m4399_component_stub_msg_view"));
        ((TextView) findViewById(ResUtil.id("m4399_component_tv_message"))).setText(message);
    }
}
