package cn.m4399.operate.recharge.ui.fragment.concrete.confirm;

/**
 * The page of an SMS captcha pay, told by its SmsPresenter.
 */
public interface CaptchaView {
    void onGetCaptcha();

    void onCaptchaResult(boolean success, String msg);

    void onValidateCaptcha();

    void onValidateResult(boolean success, int chStatus, String msg);
}
