package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseHandler;

import org.json.JSONObject;

/**
 * An upgrade as the server offers it: the new version, its notes and its files (the full APK, and a
 * patch against the game's installed APK when the server has one).
 */
public abstract class UpgradeInfo implements ResponseHandler {
    protected int versionCode;
    protected String versionName;
    protected boolean compel;
    protected String message;
    /** Release time, in seconds. */
    protected long dateline;
    protected String apkUrl;
    protected String apkMd5;
    protected long apkSize;
    protected String patchUrl;
    protected String patchMd5;
    protected long patchSize;

    /** Code 200 carries an upgrade; any other code (10501: none) carries none. */
    @Override
    public boolean isSuccess(int statusCode, JSONObject body) {
        return statusCode == 200 && body.optInt("code") == ApiResult.OK;
    }

    @Override
    public void parse(JSONObject json) {
        versionCode = json.optInt("version_code");
        versionName = json.optString("version_name");
        compel = json.optBoolean("compel");
        message = json.optString("message");
        dateline = json.optLong("dateline");
        apkUrl = json.optString("apk_url");
        apkMd5 = json.optString("apk_md5");
        apkSize = json.optLong("apk_size");
        patchUrl = json.optString("patch_url");
        patchMd5 = json.optString("patch_md5");
        patchSize = json.optLong("patch_size");
    }
}
