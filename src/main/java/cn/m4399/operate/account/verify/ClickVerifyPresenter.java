/*
 * Loads click-point captchas and checks the clicked points with the server through its Callback.
 * loadCaptcha decodes the Base64 image into a Bitmap, builds the localized tip from the server
 * text and stores the captchaId. verifyPoints then sends that captchaId with the points. Code 100
 * means success on both requests. Otherwise the message goes to onError for a load and to
 * onFailure for a check.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Pair;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.List;

import org.json.JSONObject;

class ClickVerifyPresenter {
    private static final String checkUrl = "https://m.api.example/captcha/click-check.html";
    /**
     * Set on each successful load; verifyPoints sends the current value and copies it into the
     * VerifyResult.
     */
    private String captchaId;

    private final Callback callback;

    ClickVerifyPresenter(Callback callback) {
        this.callback = callback;
    }

    /**
     * Built by hand. Points (10,20) and (30,40) give
     * {"w":544,"h":306,"c":[{"x":10,"y":20},{"x":30,"y":40}]}, with width and height always fixed
     * at 544 and 306.
     */
    private String buildPayload(List<Pair<Integer, Integer>> points) {
        StringBuilder payload = new StringBuilder();
        payload.append("{\"w\":544,\"h\":306,\"c\":[");
        for (Pair<Integer, Integer> point : points) {
            payload.append("{\"x\":").append(point.first);
            payload.append(",\"y\":").append(point.second);
            payload.append("},");
        }

        // drop the trailing comma
        int start = payload.lastIndexOf(",");
        // With at least one point, the last comma is the one after the final entry's closing
        // brace, because nothing is appended after it.
        payload.replace(start, start + 1, "");

        payload.append("]}");

        return payload.toString();
    }

    void loadCaptcha(final String captchaKey) {
        HttpRequest.get().url(captchaKey).execute(ApiResponse.class,
                new ResultCallback<ApiResponse>() {
                    @Override
                    public void onResult(ApiResult<ApiResponse> result) {
                        if (result.getCode() == 100) {
                            JSONObject data = result.getData().getJson();
                            // BitmapFactory returns null when the bytes are not a decodable image,
                            // and that null is passed on to onCaptchaLoaded.
                            byte[] imageBytes =
                                    Base64.decode(data.optString("img"), Base64.DEFAULT);
                            Bitmap img =
                                    BitmapFactory.decodeByteArray(imageBytes, 0,
                                            imageBytes.length);
                            captchaId = data.optString("captchaId");

                            // The server text is inserted into a localized template to form the
                            // prompt shown above the image.
                            String tip = ResUtil.format(ResUtil.stringId("m4399_ope_verify_click_captcha_text"),
                                    data.optString("text"));
                            callback.onCaptchaLoaded(img, tip);
                        } else {
                            callback.onError(result.getMessage());
                        }
                    }
                });
    }

    void verifyPoints(List<Pair<Integer, Integer>> positions) {
        HttpRequest.get()
                .url(checkUrl)
                .query("refer", "sdk")
                .query("captchaId", captchaId)
                .query("v", buildPayload(positions))
                .execute(ApiResponse.class, new ResultCallback<ApiResponse>() {
                    @Override
                    public void onResult(ApiResult<ApiResponse> result) {
                        if (result.getCode() == 100) {
                            JSONObject obj = result.getData().getJson();
                            VerifyResult verifyResult
                                    = new VerifyResult().put("v_token", obj.optString("token"))
                                    .put("captcha_id", captchaId)
                                    .put("type", BlockVerifyPresenter.typeCode);
                            callback.onSuccess(verifyResult);
                        } else {
                            callback.onFailure(result.getMessage());
                        }
                    }
                });
    }

    public interface Callback {
        void onSuccess(VerifyResult result);

        void onError(String message);

        void onCaptchaLoaded(Bitmap img, String text);

        void onFailure(String msg);
    }
}
