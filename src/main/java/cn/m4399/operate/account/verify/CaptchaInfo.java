package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.support.network.ResponseHandler;

import org.json.JSONObject;

/**
 * A slide captcha: the image with its gap, the piece that fits it and the piece's row. The captcha
 * server answers code 100 for a captcha.
 */
public class CaptchaInfo implements ResponseHandler {
    String captchaId;
    Bitmap image;
    Bitmap block;
    int blockY;

    @Override
    public boolean isSuccess(int statusCode, JSONObject body) {
        return statusCode == 200 && body.optInt("code") == 100;
    }

    @Override
    public void parse(JSONObject content) {
        captchaId = content.optString("captchaId");
        image = decode(content.optString("img"));
        block = decode(content.optString("block"));
        blockY = content.optInt("y");
    }

    private static Bitmap decode(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
