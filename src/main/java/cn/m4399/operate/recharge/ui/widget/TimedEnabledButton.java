package cn.m4399.operate.recharge.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that its page enables with setButtonEnabled; disabled by setEnabled(false) (as a tap
 * does), it enables itself again after a second if its page has it enabled.
 */
public class TimedEnabledButton extends Button {
    private static final long ENABLE_DELAY_MS = 1000;
    private boolean buttonDisabled;

    public TimedEnabledButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setButtonEnabled(boolean enabled) {
        buttonDisabled = !enabled;
        super.setEnabled(enabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled && !buttonDisabled);
        if (!enabled) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    TimedEnabledButton.super.setEnabled(!buttonDisabled);
                }
            }, ENABLE_DELAY_MS);
        }
    }
}
