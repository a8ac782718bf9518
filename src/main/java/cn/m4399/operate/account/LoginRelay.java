/*
 * Carries an OAuth login through an external authorization activity. startLoginActivity launches
 * it with request code 520, and onAuthActivityResult reads the returned udid, uid and refresh
 * token. The refresh step may loop through captcha checks before the LoginInfo reaches
 * LoginManager.onAccountInfoFetched. Each completion path, success or failure, also finishes the
 * hosting activity.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.ParamMap;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.Router;
import cn.m4399.operate.StatEvent;
import cn.m4399.operate.account.verify.CaptchaVerifier;
import cn.m4399.operate.account.verify.VerifyResult;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.Map;

class LoginRelay {
    /**
     * Lets onAuthActivityResult ignore results meant for other requests.
     */
    private static final int REQUEST_CODE = 520;
    static final String ACTION_OAUTH_KEY = "LoginRelayFragment.KEY_ACTION_OAUTH";

    private void processAuthIntent(final Activity activity, Intent data) {
        String uid = "";
        // With no uid extra, uid stays empty. If the string lookup gives null or throws, the uid
        // is reread as a long: 12345 becomes "12345", and a missing long becomes "0".
        if (data.hasExtra("uid")) {
            try {
                uid = data.getStringExtra("uid");
                // A uid delivered as a long is not returned as a string
                if (uid == null) {
                    uid = String.valueOf(data.getLongExtra("uid", 0L));
                }
            } catch (Exception e) {
                uid = String.valueOf(data.getLongExtra("uid", 0L));
            }
        }

        final String refreshToken = data.getStringExtra("refresh_token");

        refreshToken(activity, refreshToken, uid);
    }

    /**
     * A successful refresh may still need a captcha, so it goes through onRefreshResult rather
     * than straight to LoginManager.
     */
    private void refreshToken(final Activity activity, final String refreshToken, final String uid) {
        DeviceEncoder.getInstance().refreshLogin(refreshToken, uid, new ResultCallback<LoginInfo>() {
            @Override
            public void onResult(ApiResult<LoginInfo> result) {
                if (result.isSuccess()) {
                    onRefreshResult(activity, result, refreshToken, uid);
                } else {
                    reportRefreshFailure(activity, result);
                }
            }
        });
    }

    private void onRefreshResult(final Activity activity, ApiResult<LoginInfo> result, final String refreshToken,
            final String uid) {
        final LoginInfo info = result.getData();
        // Each verified captcha triggers another request whose answer comes back here, so the loop
        // repeats until no check is asked for or a step fails.
        if (info.needsVerify()) {
            new CaptchaVerifier().verify(activity, info.verifyInfo, uid,
                    new ResultCallback<VerifyResult>() {
                        @Override
                        public void onResult(ApiResult<VerifyResult> result) {
                            if (result.isSuccess()) {
                                requestUserInfo(activity, refreshToken, uid, result.getData());
                            } else {
                                finishWithResult(activity, new ApiResult<LoginInfo>(result));
                            }
                        }
                    });
        } else {
            finishWithResult(activity, result);
        }
    }

    private void requestUserInfo(final Activity activity, final String refreshToken, final String uid,
            VerifyResult verify) {
        // The captcha, the original refresh token and the device value for this uid make up the
        // request; suid is added only when the login config asks for it.
        Map params = new ParamMap<>()
                .with("captcha", verify.getCaptcha())
                .with("refresh_token", refreshToken)
                .with("device", DeviceEncoder.getInstance().device(uid));

        if (DeviceEncoder.getInstance().loginConfig().withSuid) {
            params.put("suid", DeviceEncoder.getInstance().suid());
        }

        HttpRequest.post()
                .url("https://m.sdk-api.example/openapiv2/oauth-getinfobyrefresh.html")
                .params(params)
                .execute(LoginInfo.class, new ResultCallback<LoginInfo>() {
                    @Override
                    public void onResult(ApiResult<LoginInfo> result) {
                        if (result.isSuccess()) {
                            onRefreshResult(activity, result, refreshToken, uid);
                        } else {
                            reportRefreshFailure(activity, result);
                        }
                    }
                });
    }

    /**
     * Hands the result over before finishing the activity, the same order reportRefreshFailure
     * uses.
     */
    private void finishWithResult(Activity activity, ApiResult<LoginInfo> result) {
        LoginManager.getInstance().onAccountInfoFetched(result);
        activity.finish();
    }

    /**
     * Records the failure under the refresh-token stat name, then ends the flow the same way
     * finishWithResult does.
     */
    private void reportRefreshFailure(Activity activity, ApiResult<LoginInfo> result) {
        new StatEvent().name("login.auth.refresh_token")
                .activity(activity)
                .code(result.getCode())
                .content(result.getMessage())
                .commit();

        LoginManager.getInstance().onAccountInfoFetched(result);
        activity.finish();
    }

    /**
     * The request code ties the returned result to onAuthActivityResult.
     */
    void startLoginActivity(Fragment fragment, String action) {
        Router.startOAuth(fragment, action, REQUEST_CODE);
    }

    /**
     * Called from the hosting fragment's onActivityResult for every request, which is why foreign
     * request codes are dropped here.
     */
    void onAuthActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }

        if (resultCode == Activity.RESULT_OK && data != null) {
            // Update device info with data: udid(string).
            DeviceEncoder.getInstance().setUdid(data.getStringExtra("udid"));
            processAuthIntent(activity, data);
        } else {
            // A cancelled or empty result is logged with the raw result code and reported as
            // failure code 18 with the user-cancelled message.
            new StatEvent().name("login.auth.refresh_token").intent(data).code(resultCode).commit();

            finishWithResult(activity,
                    new ApiResult<LoginInfo>(
                            18, false, ResUtil.stringId("m4399_ope_login_failed_user_cancelled")
                    ));
        }
    }
}
