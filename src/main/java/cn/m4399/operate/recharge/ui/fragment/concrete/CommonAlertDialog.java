/*
 * Builds an alert dialog with a title, up to two buttons and an optional loading spinner, all set
 * from a shared DialogParams. Builder writes into the params, and create() fills in the default
 * theme and layout and returns one cached dialog. The dialog keeps a reference to the same params
 * object and reads it only in onCreate, when it first shows. So builder setters called after
 * create() but before the first show still take effect. showLoading and hideLoading use views that
 * are found in onCreate, so they need the dialog to have been shown first.
 */
package cn.m4399.operate.recharge.ui.fragment.concrete;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.ResUtil;

/**
 * 充值弹窗
 */

public class CommonAlertDialog extends AlertDialog {
    /**
     * Passed as the "which" argument to the button listeners: 0 for positive and 1 for negative,
     * not the DialogInterface.BUTTON_* values.
     */
    private static final int ACTION_POSITIVE = 0;
    private static final int ACTION_NEGATIVE = 1;
    protected DialogParams params;
    private TextView titleView;
    private TextView sureTextView;
    private TextView cancelView;
    private ProgressBar progressBar;
    private LinearLayout sureLayout;
    private View centerLine;


    public CommonAlertDialog(Context context, DialogParams params) {
        // The theme must already be set, which create() ensures by using a default when it is 0 or
        // less.
        super(context, params.theme);
        this.params = params;
    }

    /**
     * 根据弹窗的参数绑定对应的值
     */
    private void bindEvents() {
        // An extra clickable view is wired only when both its id and its listener were given
        // through setButtonClick.
        if (params.buttonId != 0 && params.buttonListener != null) {
            findViewById(params.buttonId).setOnClickListener(params.buttonListener);
        }

        if (!TextUtils.isEmpty(params.title)) {
            titleView.setText(params.title);
        }

        //如果设置的取消按钮文字为空或null,则不显示取消按钮
        if (!TextUtils.isEmpty(params.negativeText)) {
            // With text but no listener, the cancel button is shown but its clicks are not handled
            // here.
            cancelView.setText(params.negativeText);
            if (params.negativeListener != null) {
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Turning clickability off while the listener runs stops a second tap from
                        // landing before the click finishes. It is turned back on afterwards, even
                        // when the dialog has been dismissed.
                        cancelView.setClickable(false);

                        // With keepOpen set, the dialog stays open after the listener.
                        params.negativeListener.onClick(CommonAlertDialog.this, ACTION_NEGATIVE);
                        if (!params.keepOpen) {
                            dismiss();
                        }

                        cancelView.setClickable(true);
                    }
                });
            }
        } else {
            // With no negative text, the divider and cancel button are hidden and the confirm area
            // gets the single-button background.
            centerLine.setVisibility(View.GONE);
            cancelView.setVisibility(View.GONE);
            sureLayout.setBackgroundResource(ResUtil.getDrawableId("m4399_ope_dialog_button_bg_single"));
        }

        //如果设置的确定按钮文字为空或null,则不显示确定按钮
        if (!TextUtils.isEmpty(params.positiveText)) {
            sureTextView.setText(params.positiveText);
            if (params.positiveListener != null) {
                sureLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sureLayout.setClickable(false);

                        params.positiveListener.onClick(CommonAlertDialog.this, ACTION_POSITIVE);
                        if (!params.keepOpen) {
                            dismiss();
                        }

                        sureLayout.setClickable(true);
                    }
                });
            }
        } else {
            // The same as the negative case: the confirm area is hidden and the cancel button
            // alone gets the single-button background.
            centerLine.setVisibility(View.GONE);
            sureLayout.setVisibility(View.GONE);
            cancelView.setBackgroundResource(ResUtil.getDrawableId("m4399_ope_dialog_button_bg_single"));
        }

        // One flag controls both back-key cancel and outside-touch cancel. It defaults to false.
        setCanceledOnTouchOutside(params.cancelable);
        setCancelable(params.cancelable);
        // The spacing is added to the title's line spacing; a multiplier of 1.0 keeps the normal
        // line height.
        titleView.setLineSpacing(params.lineSpacing, 1.0f);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view lookups below depend on this layout having the "alert_*" and "center_line" ids.
        setContentView(params.layoutRes);
        titleView = (TextView) findViewById(ResUtil.getViewId("alert_title"));
        sureTextView = (TextView) findViewById(ResUtil.getViewId("alert_sure_tv"));
        cancelView = (TextView) findViewById(ResUtil.getViewId("alert_cancel"));
        sureLayout = (LinearLayout) findViewById(ResUtil.getViewId("alert_sure"));
        progressBar = (ProgressBar) findViewById(ResUtil.getViewId("alert_loading"));
        centerLine = findViewById(ResUtil.getViewId("center_line"));
        // Params are applied only after every view reference is set, because bindEvents uses them.
        bindEvents();
    }

    /**
     * 显示加载进度
     */
    public void showLoading() {
        // Only the cancel button is disabled during loading; the confirm area stays clickable.
        cancelView.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏加载进度
     */
    public void hideLoading() {
        cancelView.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }


    protected static class DialogParams {
        public Activity activity;
        public CharSequence title;
        public CharSequence positiveText;
        public DialogInterface.OnClickListener positiveListener;
        public CharSequence negativeText;
        public DialogInterface.OnClickListener negativeListener;
        public float lineSpacing;
        /**
         * Both default to off: the dialog cannot be cancelled, and it closes after a button
         * listener runs.
         */
        public boolean cancelable = false;
        public boolean keepOpen = false;

        public int theme;
        public int layoutRes;

        public int buttonId;
        public View.OnClickListener buttonListener;

        public DialogParams(Activity activity) {
            this.activity = activity;
        }

        @Override
        @NonNull
        public String toString() {
            return "BuildParams ]";
        }
    }

    public static class Builder {
        DialogParams params;
        private CommonAlertDialog dialog;

        public Builder(Activity activity) {
            params = new DialogParams(activity);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            params.positiveText = text;
            params.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            params.negativeText = text;
            params.negativeListener = listener;
            return this;
        }

        public Builder setTitle(CharSequence text) {
            params.title = text;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        public Builder setKeepOpen(boolean keepOpen) {
            params.keepOpen = keepOpen;
            return this;
        }

        public Builder setLineSpacing(float spacing) {
            params.lineSpacing = spacing;
            return this;
        }

        public Builder setTheme(int theme) {
            params.theme = theme;
            return this;
        }

        public Builder setLayout(int layout) {
            params.layoutRes = layout;
            return this;
        }

        public Builder setButtonClick(int buttonId, View.OnClickListener listener) {
            params.buttonId = buttonId;
            params.buttonListener = listener;
            return this;
        }

        public CommonAlertDialog create() {
            // Zero or negative theme and layout values count as unset and are replaced by the
            // default style and layout.
            if (params.theme <= 0) {
                params.theme = ResUtil.getStyleId("m4399.Theme.Dialog.Base");
            }
            if (params.layoutRes <= 0) {
                params.layoutRes = ResUtil.getLayoutId("m4399_ope_common_alert_dialog");
            }
            // Repeated create() calls return the first dialog, so one Builder yields only one
            // dialog instance.
            if (dialog == null) {
                dialog = new CommonAlertDialog(params.activity, params);
            }
            return dialog;
        }

    }
}
