/*
 * A dialog form with phone, image-code and SMS-code fields. The send button asks BindPhoneRequests
 * for an SMS code and starts its countdown on success. The positive button stays disabled until
 * all three fields have text, and the positive click handler set up in BindPhoneRequests calls
 * validateInput before binding.
 */
package cn.m4399.operate.account.bindphone;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SimpleTextWatcher;
import cn.m4399.operate.ToastUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

class BindPhoneDialog extends ActionDialog implements View.OnClickListener {
    private TextView positiveButton;
    private BindPhoneButton sendButton;
    private EditText phoneEdit;
    private EditText verifyCodeEdit;
    private EditText smsCodeEdit;

    /**
     * Forces the bind-phone layout and page width onto the given options, so callers supply only
     * the buttons.
     */
    BindPhoneDialog(@NonNull Activity activity, AbsDialog.Options builder) {
        super(activity, builder.layout(ResUtil.layoutId("m4399_ope_bind_phone"))
                .width(ResUtil.dimenId("m4399_ope_page_width")));
    }

    @Override
    protected void initViews() {
        phoneEdit = findViewById(ResUtil.viewId("m4399_ope_id_edt_phone"));
        verifyCodeEdit = findViewById(ResUtil.viewId("m4399_ope_id_edt_verify_code"));
        smsCodeEdit = findViewById(ResUtil.viewId("m4399_ope_id_edt_sms_code"));

        sendButton = findViewById(ResUtil.viewId("m4399_ope_id_bpb_msg_code"));
        sendButton.setOnClickListener(this);

        positiveButton = findViewById(ResUtil.viewId("m4399_id_tv_positive"));
        // Starts disabled because all fields are empty; the shared watcher below re-enables it.
        positiveButton.setEnabled(false);

        // One watcher serves all three fields and rechecks all of them on each edit, so clearing
        // any field disables the button again.
        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                positiveButton.setEnabled(
                        !TextUtils.isEmpty(phoneEdit.getText()) &&
                                !TextUtils.isEmpty(verifyCodeEdit.getText()) &&
                                !TextUtils.isEmpty(smsCodeEdit.getText())
                );
            }
        };
        phoneEdit.addTextChangedListener(watcher);
        verifyCodeEdit.addTextChangedListener(watcher);
        smsCodeEdit.addTextChangedListener(watcher);
    }

    @Override
    public void onClick(View v) {
        // Ids are looked up by resource name at run time, so this compares against the send
        // button's id.
        if (v.getId() == ResUtil.viewId("m4399_ope_id_bpb_msg_code")) {
            // Raw text is passed here. Trimming and the length and prefix checks happen in
            // sendSmsCode, which reports a rejection through this same callback, and that
            // rejection is shown as a toast.
            BindPhoneRequests.sendSmsCode(phoneEdit.getText().toString(),
                    verifyCodeEdit.getText().toString(),
                    new ResultCallback<Void>() {
                        @Override
                        public void onResult(ApiResult<Void> result) {
                            if (result.isSuccess()) {
                                // The countdown starts only after the server accepts the send, so
                                // a failed attempt leaves the button usable. A second success while
                                // it runs (the button is then disabled) starts no second one.
                                if (sendButton.isEnabled()) {
                                    sendButton.tickCountdown();
                                }
                            } else {
                                ToastUtil.show(result.message());
                            }
                        }
                    });
        }
    }

    /**
     * Returns true when the input is rejected, after a toast for the first failed check. False
     * means the trimmed phone has 11 characters and starts with 1, and the trimmed SMS code is
     * non-empty. Example: " 12345678901 " with code "42" passes, while "2345678901" fails on
     * length.
     */
    boolean validateInput(String phone, String smsCode) {
        if (phone.trim().length() != 11) {
            ToastUtil.show(ResUtil.stringId("m4399_ope_bind_phone_wrong_length"));
            return true;
        }

        if (!phone.trim().startsWith("1")) {
            ToastUtil.show(ResUtil.stringId("m4399_ope_bind_phone_wrong_format"));
            return true;
        }

        if (TextUtils.isEmpty(smsCode.trim())) {
            ToastUtil.show(ResUtil.stringId("m4399_ope_bind_phone_sms_code_no_null"));
            return true;
        }

        return false;
    }
}
