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
    private String captchaId;

    private final Callback callback;

    ClickVerifyPresenter(Callback callback) {
        this.callback = callback;
    }

    private String buildPayload(List<Pair<Integer, Integer>> points) {
        StringBuilder lastPayload = new StringBuilder();
        lastPayload.append("{\"w\":544,\"h\":306,\"c\":[");
        for (Pair<Integer, Integer> point : points) {
            lastPayload.append("{\"x\":").append(point.first);
            lastPayload.append(",\"y\":").append(point.second);
            lastPayload.append("},");
        }

        // drop the trailing comma
        int start = lastPayload.lastIndexOf(",");
        lastPayload.replace(start, start + 1, "");

        lastPayload.append("]}");

        return lastPayload.toString();
    }

    void loadCaptcha(final String captchaKey) {
        HttpRequest.get().url(captchaKey).execute(ApiResponse.class,
                new ResultCallback<ApiResponse>() {
                    @Override
                    public void onResult(ApiResult<ApiResponse> result) {
                        if (result.getCode() == 100) {
                            JSONObject data = result.getData().getJson();
                            byte[] decodedString =
                                    Base64.decode(data.optString("img"), Base64.DEFAULT);
                            Bitmap img =
                                    BitmapFactory.decodeByteArray(decodedString, 0,
                                            decodedString.length);
                            captchaId = data.optString("captchaId");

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
