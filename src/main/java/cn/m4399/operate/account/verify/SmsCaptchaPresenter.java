/*
 * Fetches the image captcha for the SMS dialog and submits the typed SMS code. loadCaptchaImage
 * posts the encoded device code, keeps the returned captcha_id and decodes the Base64 image into a
 * Bitmap. submitCode posts the device, that captcha id, the code and the phone number. It maps OK,
 * 10211 and other codes to separate callbacks.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.network.HttpRequest;

import org.json.JSONObject;

/**
 * 短信图片验证码
 */

class SmsCaptchaPresenter {
    private static final String smsUrl = "https://m.api.example/openapiv2/oauth-smPhoneSms.html";
    private final Callback listener;
    /**
     * Holds the id from the latest successful image load, so a code is always checked against the
     * most recently shown image.
     */
    private String captchaId;

    public interface Callback {
        void onVerified();

        void onVerifyFailed(String notice);

        void showCaptcha(Bitmap captcha);

        void onCaptchaError(String errMsg);

        void onPhoneError(String err);
    }

    SmsCaptchaPresenter(Callback captchaListener) {
        this.listener = captchaListener;
    }

    void loadCaptchaImage(String deviceCode) {
        HttpRequest.post().url(ApiUrls.SMS_CAPTCHA)
                .form("device", DeviceEncoder.getInstance().encode(deviceCode))
                .execute(ApiResponse.class,
                        new ResultCallback<ApiResponse>() {
                            @Override
                            public void onResult(ApiResult<ApiResponse> result) {
                                if (result.getCode() == ApiResult.OK) {
                                    JSONObject data = result.getData().getJson();
                                    // Read before decoding, so the id updates even when the image
                                    // then fails to decode.
                                    captchaId = data.optString("captcha_id");

                                    byte[] imageBytes =
                                            Base64.decode(data.optString("image"), Base64.DEFAULT);
                                    Bitmap img =
                                            BitmapFactory.decodeByteArray(imageBytes, 0,
                                                    imageBytes.length);
                                    listener.showCaptcha(img);
                                } else {
                                    listener.onCaptchaError(result.getMessage());
                                }
                            }
                        });
    }

    /**
     * An empty notice tells the dialog to skip its toast.
     */
    private static final String EMPTY_NOTICE = "";

    void submitCode(final String smsCaptcha, String phoneNumber, String deviceCode) {
        // client-side check
        if (smsCaptcha == null || smsCaptcha.isEmpty()) {
            listener.onVerifyFailed(EMPTY_NOTICE);
            return;
        }

        HttpRequest.post()
                .url(smsUrl)
                .form("device", DeviceEncoder.getInstance().encode(deviceCode))
                .form("captcha_id", captchaId)
                .form("captcha_code", smsCaptcha)
                .form("phone", phoneNumber)
                .execute(ApiResponse.class, new ResultCallback<ApiResponse>() {
                    @Override
                    public void onResult(ApiResult<ApiResponse> result) {
                        int code = result.getCode();
                        if (code == ApiResult.OK) {
                            listener.onVerified();
                        } else if (code == 10211) {
                            listener.onPhoneError(ResUtil.getString(ResUtil.stringId("m4399_ope_verify_sms_phone_number_err_text")));
                        } else {
                            // Any other non-OK code passes the server message on, and the dialog
                            // then reloads the image.
                            listener.onVerifyFailed(result.getMessage());
                        }
                    }
                });
    }
}
