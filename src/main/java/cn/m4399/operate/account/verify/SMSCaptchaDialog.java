/*
 * Asks for an SMS code next to an image captcha. Each show clears the input and error text and
 * requests a fresh image through SmsCaptchaPresenter. Confirm swaps the button for a loading view
 * and submits the typed code with the phone number and device code. A verified code tells the
 * listener and dismisses. A failed one restores the button, reloads the image, shows the error
 * text and clears the input. A phone error toasts and dismisses without notifying the listener.
 * Tapping the image or the failed-load text requests another image.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.ToastUtil;

/**
 * 短信验证码弹窗
 */
public class SMSCaptchaDialog extends AbsDialog implements View.OnClickListener,
        SmsCaptchaPresenter.Callback {
    private SmsCaptchaPresenter mPresenter;
    private EditText mSmsCode;
    /**
     * Null unless setPhoneNumber is called before confirm is pressed.
     */
    private String mPhoneNumber;
    private Button mConfirmBtn;
    private View mConfirmLoading;
    private ImageView mImageView;
    private View mErrorTextView;
    private TextView mCaptchaLoadingView;
    /**
     * Optional; every use is null-checked.
     */
    private Listener mListener;
    private static final String EMPTY = "";
    /**
     * The presenter encodes it and sends it with both the image request and the code submission.
     */
    private final String mDeviceCode;

    public interface Listener {
        void onCancel();

        void onSuccess();
    }

    public SMSCaptchaDialog(Activity activity, String deviceCode) {
        super(activity, new AbsDialog.Options()
                .theme(ResUtil.styleId("m4399.Theme.Dialog.Base"))
                .layout(ResUtil.layoutId("m4399_ope_verify_sms_dialog")));
        mDeviceCode = deviceCode;
    }

    /**
     * Called on show, on taps on the image or the failure text, and after each failed
     * verification.
     */
    private void requestCaptcha() {
        mPresenter.loadCaptchaImage(mDeviceCode);
        showLoadingState();
    }

    private void showConfirmLoading() {
        mConfirmLoading.setVisibility(View.VISIBLE);
        mConfirmBtn.setVisibility(View.GONE);
    }

    private void hideConfirmLoading() {
        mConfirmLoading.setVisibility(View.GONE);
        mConfirmBtn.setVisibility(View.VISIBLE);
    }

    private void showCaptchaImage() {
        mImageView.setVisibility(View.VISIBLE);
        mCaptchaLoadingView.setVisibility(View.GONE);
    }

    private void showLoadingState() {
        mImageView.setVisibility(View.GONE);
        mCaptchaLoadingView.setVisibility(View.VISIBLE);
        // A disabled view does not fire its click listener, so tapping the text while a load runs
        // starts no second request. showLoadFailed enables it again so that a tap retries.
        mCaptchaLoadingView.setEnabled(false);
        mCaptchaLoadingView
                .setText(ResUtil.getString(ResUtil.stringId("m4399_ope_loading")));
    }

    private void showLoadFailed() {
        mImageView.setVisibility(View.GONE);
        mCaptchaLoadingView.setVisibility(View.VISIBLE);
        mCaptchaLoadingView.setEnabled(true);
        mCaptchaLoadingView.setText(ResUtil.stringId("m4399_ope_verify_loading_fail_text"));
    }

    @Override
    protected void initViews() {
        // show uses several of the views found here, so initViews must have run before the first
        // show.
        mSmsCode = (EditText) findViewById(ResUtil.viewId("m4399_ope_sms_verify_dialog_editor"));
        mSmsCode.setImeActionLabel(ResUtil.getString(ResUtil.stringId("m4399_action_confirm")),
                EditorInfo.IME_ACTION_DONE);

        mImageView = (ImageView) findViewById(ResUtil.viewId("m4399_ope_sms_verify_pic_view"));
        mCaptchaLoadingView = (TextView) findViewById(ResUtil.viewId("m4399_ope_sms_verify_loading_view"));
        mErrorTextView = findViewById(ResUtil.viewId("m4399_ope_sms_verify_err_text"));

        mConfirmBtn = (Button) findViewById(ResUtil.viewId("m4399_ope_sms_verify_dialog_confirm_btn"));
        mConfirmLoading = findViewById(ResUtil.viewId("m4399_ope_sms_verify_dialog_confirm_loading"));

        mPresenter = new SmsCaptchaPresenter(this);

        setOnClickListener(ResUtil.viewId("m4399_ope_sms_verify_dialog_cancel_btn"), this);
        mConfirmBtn.setOnClickListener(this);
        mImageView.setOnClickListener(this);
        mCaptchaLoadingView.setOnClickListener(this);
    }

    @Override
    protected void disableCancel() {
        // Back presses and outside taps no longer close the dialog. The cancel button, which also
        // informs the listener, stays as the user's way out.
        setCancelable(false);
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    @Override
    public void show() {
        super.show();
        // Reset on every show so that a reopened dialog starts blank.
        mSmsCode.setText(EMPTY);
        mErrorTextView.setVisibility(View.INVISIBLE);
        requestCaptcha();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        // Ids come from ResUtil lookups at run time rather than constants, so they are compared in
        // an if chain.
        if (id == ResUtil.viewId("m4399_ope_sms_verify_dialog_confirm_btn")) {
            showConfirmLoading();
            mPresenter.submitCode(mSmsCode.getText().toString(),
                    mPhoneNumber, mDeviceCode);
        } else if (id == ResUtil.viewId("m4399_ope_sms_verify_dialog_cancel_btn")) {
            // The dialog is dismissed before the listener hears onCancel.
            dismiss();
            if (mListener != null) {
                mListener.onCancel();
            }
        } else if (id == ResUtil.viewId("m4399_ope_sms_verify_pic_view")
                || id == ResUtil.viewId("m4399_ope_sms_verify_loading_view")) {
            requestCaptcha();
        }
    }

    @Override
    public void onVerified() {
        hideConfirmLoading();

        if (mListener != null) {
            mListener.onSuccess();
        }
        dismiss();
    }

    @Override
    public void onVerifyFailed(String notice) {
        hideConfirmLoading();
        // Every failure fetches a new image and clears the typed code.
        requestCaptcha();
        mErrorTextView.setVisibility(View.VISIBLE);
        mSmsCode.setText(EMPTY);
        // An empty notice comes from the presenter's empty-input check; it shows the error text
        // without a toast.
        if (!notice.isEmpty()) {
            ToastUtil.show(notice);
        }
    }

    @Override
    public void showCaptcha(Bitmap captcha) {
        showCaptchaImage();
        mImageView.setImageBitmap(captcha);
    }

    @Override
    public void onCaptchaError(String errMsg) {
        showLoadFailed();
    }

    @Override
    public void onPhoneError(String err) {
        ToastUtil.show(err);
        hideConfirmLoading();
        dismiss();
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }
}
