/*
 * Fetches slide-puzzle captcha data and checks a slide position with the server, reporting each
 * outcome through its Callback. loadCaptcha keeps the parsed CaptchaInfo, and submitPosition sends
 * its captchaId with the encrypted position. A load has to succeed before a submit. A check
 * answered with code 100 becomes a VerifyResult holding the server token, the captcha id and the
 * type code. Any other code goes to onNetworkError with the server message.
 */
package cn.m4399.operate.account.verify;

import android.util.Base64;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.network.HttpRequest;

import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

class BlockVerifyPresenter {
    static final String validateUrl =
            "https://m.api.example/openapiv2/oauth-validateCaptchaToken.html";
    static final String checkUrl = "https://m.api.example/captcha/jigsaw-check.html";
    /**
     * ClickVerifyPresenter reads this too, so both puzzle kinds report the same type value.
     */
    public static final String typeCode = "0";
    /**
     * Replaced on each successful load; a failed load leaves the previous captcha in place.
     */
    private CaptchaInfo mCaptchaInfo;
    private final Callback callback;

    BlockVerifyPresenter(Callback callback) {
        this.callback = callback;
    }

    // AES/CBC with the MD5 of the key seed as key; falls back to the plain bytes on failure
    private String encrypt(String plain) {
        // Preset so the Base64 step still has input if any cipher step throws.
        byte[] ret = plain.getBytes();
        try {
            final String algorithm = "AES/CBC/PKCS5Padding";
            MessageDigest md = MessageDigest.getInstance("MD5");
            // An MD5 digest is 16 bytes long, so the key is used as an AES-128 key.
            md.update("REPLACE_WITH_KEY".getBytes("utf-8"));

            byte[] byKey = md.digest();
            SecretKeySpec skeySpec = new SecretKeySpec(byKey, "AES");

            // CBC needs an IV exactly one 16-byte block long; any other length makes init throw,
            // and the catch below handles it.
            IvParameterSpec iv = new IvParameterSpec("REPLACE_ME_IV_16".getBytes());

            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            ret = cipher.doFinal(plain.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Base64.DEFAULT inserts line breaks into longer output. submitPosition strips them before
        // the value goes into a query parameter.
        return Base64.encodeToString(ret, Base64.DEFAULT);
    }

    void loadCaptcha(String captchaKey) {
        // No URL is built here: the key is requested as it is, and the response is parsed straight
        // into CaptchaInfo.
        HttpRequest.get().url(captchaKey).execute(CaptchaInfo.class,
                new ResultCallback<CaptchaInfo>() {
                    @Override
                    public void onResult(ApiResult<CaptchaInfo> result) {
                        if (result.isSuccess()) {
                            mCaptchaInfo = result.getData();
                            callback.onCaptchaLoaded(mCaptchaInfo);
                        } else {
                            callback.onError(result.getMessage());
                        }
                    }
                });
    }

    void submitPosition(int position) {
        // A slide to 120 gives the plaintext {"x":120}. Locale.US keeps the digits ASCII whatever
        // the device locale.
        String content = encrypt(String.format(Locale.US,
                "{\"x\":%d}", position))
                .replace("\n", "");

        HttpRequest.get().url(checkUrl)
                .query("refer", "sdk")
                .query("captchaId", mCaptchaInfo.captchaId)
                .query("v", content)
                .execute(ApiResponse.class,
                        new ResultCallback<ApiResponse>() {
                            @Override
                            public void onResult(ApiResult<ApiResponse> result) {
                                // This endpoint marks a passed check with code 100. Every other
                                // code, with its message, goes to onNetworkError.
                                if (result.getCode() == 100) {
                                    JSONObject obj = result.getData().getJson();
                                    VerifyResult verifyResult
                                            = new VerifyResult().put("v_token", obj.optString("token"))
                                            .put("captcha_id", mCaptchaInfo.captchaId)
                                            .put("type", typeCode);
                                    callback.onSuccess(verifyResult);
                                } else {
                                    callback.onNetworkError(result.getMessage());
                                }
                            }
                        });
    }

    /**
     * Implemented by BlockVerifyDialog. onSuccess and onNetworkError come from submitPosition;
     * onCaptchaLoaded and onError come from loadCaptcha.
     */
    public interface Callback {
        void onSuccess(VerifyResult result);

        void onNetworkError(String message);

        void onCaptchaLoaded(CaptchaInfo captcha);

        void onError(String error);
    }
}
