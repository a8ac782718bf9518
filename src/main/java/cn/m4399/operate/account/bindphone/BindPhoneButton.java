/*
 * A send-code button that, once tickCountdown is called, disables itself and counts down once per
 * second on the main thread, then restores its enabled look. tickCountdown and the handler keep
 * each other going through a delayed message tagged COUNTDOWN_MSG_WHAT, and both read and change
 * remainingSeconds.
 */
package cn.m4399.operate.account.bindphone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.Button;

import cn.m4399.operate.ResUtil;

import java.util.Locale;

public class BindPhoneButton extends Button {
    /**
     * Tags the countdown messages so that removeMessages drops only these.
     */
    private static final int COUNTDOWN_MSG_WHAT = 10086;

    private final int TOTAL_SECONDS = 60;
    private int remainingSeconds = TOTAL_SECONDS;
    // 每秒发送一次消息刷新倒计时，倒计时结束后恢复按钮状态
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == COUNTDOWN_MSG_WHAT) {
                // Example: the first tick shows 60s and leaves 59, and the tick that shows 1s
                // leaves 0. The next message, one second later, then takes the reset branch.
                if (remainingSeconds > 0) {
                    tickCountdown();
                } else {
                    handler.removeMessages(COUNTDOWN_MSG_WHAT);
                    // Resetting to TOTAL_SECONDS lets the next successful send start a full
                    // countdown again.
                    remainingSeconds = TOTAL_SECONDS;
                    setEnabled(true);
                    setText(ResUtil.stringId("m4399_ope_bind_phone_sms_send"));
                    setTextColor(ResUtil.color(ResUtil.colorId("m4399_color_primary")));
                    setBackgroundResource(ResUtil.drawableId("m4399_ope_bind_phone_bg"));
                }
            }
        }
    };

    public BindPhoneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void tickCountdown() {
        setEnabled(false);
        setTextColor(ResUtil.color(ResUtil.colorId("m4399_ope_verify_sms_code_disable_color")));
        setBackgroundResource(ResUtil.drawableId("m4399_ope_bind_phone_disabled"));
        setText(String.format(Locale.US, "%ds", remainingSeconds));
        Message message = handler.obtainMessage(COUNTDOWN_MSG_WHAT);
        handler.sendMessageDelayed(message, 1000L);
        remainingSeconds--;
    }
}
