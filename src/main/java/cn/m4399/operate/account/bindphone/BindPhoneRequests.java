/*
 * Sends the phone-binding requests as POSTs built from the device id and, when present, the
 * session state, and turns the replies into listener or callback results. The static captcha id
 * ties the steps together: loadCaptcha stores it from each reply and sends it back on the next
 * load, and sendSmsCode sends it with the typed image code, so an image must be loaded before an
 * SMS can be requested. showBindPhoneDialog wires the positive button to input checks and then
 * bindPhone, which records a successful bind in the shared auth session. checkPhoneBindState reads
 * the bound state back into that session.
 */
package cn.m4399.operate.account.bindphone;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.EditText;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ApiResult;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.AuthSession;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BindPhoneRequests {
    private static final String OAUTH_URL = "https://m.operate-api.example/openapiv2/oauth.html";
    private static final String DO_BIND_PHONE_URL = "https://m.operate-api.example/openapiv2/oauth-doBindPhone.html";
    private static final String BIND_PHONE_SMS_URL = "https://m.operate-api.example/openapiv2/oauth-bindPhoneSms.html";

    /**
     * Shared by every caller in the process. It is replaced on each successful captcha load and
     * read by sendSmsCode.
     */
    static private String captchaId;
    /**
     * Latest image string from the server; loadCaptcha also hands it to its callback as the result
     * message.
     */
    static private String captchaImage;

    static void loadCaptcha(final ResultCallback<Void> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", DeviceEncoder.instance().device());
        AuthSession auth = DeviceEncoder.instance().authSession();
        if (!TextUtils.isEmpty(auth.state)) {
            params.put("state", auth.state);
        }
        // Omitted on the first load, when no id has been stored yet.
        if (!TextUtils.isEmpty(captchaId)) {
            params.put("captcha_id", captchaId);
        }

        HttpRequest request = HttpRequest.post()
                .url(ApiUrls.BIND_PHONE_CAPTCHA)
                .params(params);
        ResultCallback<ApiResponse> captchaCallback = new ResultCallback<ApiResponse>() {
            @Override
            public void onResult(ApiResult<ApiResponse> result) {
                if (result.isSuccess()) {
                    JSONObject json = result.data().json();
                    // Stored before the callback runs, so a code typed for this image is sent with
                    // the matching id.
                    captchaId = json.optString("captcha_id");
                    captchaImage = json.optString("image");
                    // The image travels in the message slot of a Void result; VerityCodeView
                    // Base64-decodes it from there.
                    callback.onResult(new ApiResult<Void>(0,
                            true,
                            captchaImage));
                } else {
                    // Any failure is reported with RESULT_INVALID_INPUT and the server's message.
                    callback.onResult(new ApiResult<Void>(RESULT_INVALID_INPUT,
                            false,
                            result.message()));
                }
            }
        };

        request.execute(ApiResponse.class, captchaCallback);
    }

    /**
     * Checks the trimmed phone and image code locally, in the order length, leading 1, empty code.
     * When one check fails it answers through the callback and sends no request. Only after all
     * checks pass does it post the phone, the code and the stored captcha id.
     */
    static void sendSmsCode(@NonNull String phone, @NonNull String vcode, final ResultCallback<Void> callback) {
        if (phone.trim().length() != 11) {
            callback.onResult(new ApiResult<Void>(RESULT_INVALID_INPUT,
                    false,
                    ResUtil.string(ResUtil.stringId("m4399_ope_bind_phone_wrong_length"))));
            return;
        }
        if (!phone.trim().startsWith("1")) {
            callback.onResult(new ApiResult<Void>(RESULT_INVALID_INPUT,
                    false,
                    ResUtil.string(ResUtil.stringId("m4399_ope_bind_phone_wrong_format"))));
            return;
        }
        if (TextUtils.isEmpty(vcode.trim())) {
            callback.onResult(new ApiResult<Void>(RESULT_INVALID_INPUT,
                    false,
                    ResUtil.string(ResUtil.stringId("m4399_ope_bind_phone_no_null_code"))));
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("device", DeviceEncoder.instance().device());
        params.put("phone", phone.trim());
        params.put("captcha_code", vcode.trim());
        // Comes from the last successful loadCaptcha reply; before any load it is null.
        params.put("captcha_id", captchaId);
        AuthSession auth = DeviceEncoder.instance().authSession();
        if (!TextUtils.isEmpty(auth.state)) {
            params.put("state", auth.state);
        }

        HttpRequest request = HttpRequest.post()
                .url(BIND_PHONE_SMS_URL)
                .params(params);
        ResultCallback<ApiResponse> smsCallback = new ResultCallback<ApiResponse>() {
            @Override
            public void onResult(ApiResult<ApiResponse> result) {
                if (result.isSuccess()) {
                    // On success the message is a localized sent notice rather than anything from
                    // the server.
                    callback.onResult(new ApiResult<Void>(0,
                            true,
                            ResUtil.string(ResUtil.stringId("m4399_ope_sms_msg_has_sent"))));
                } else {
                    callback.onResult(new ApiResult<Void>(RESULT_INVALID_INPUT,
                            false,
                            result.message()));
                }
            }
        };
        request.execute(ApiResponse.class, smsCallback);
    }

    /**
     * Private instance method, reached through the positive-button handler built in
     * showBindPhoneDialog, which has already run validateInput.
     */
    private void bindPhone(final BindPhoneDialog dialog,
                           String phone,
                           String smsCode,
                           final OperateCenter.OnPhoneBindResultListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("device", DeviceEncoder.instance().device());
        params.put("phone", phone.trim());
        params.put("sms_code", smsCode.trim());
        AuthSession auth = DeviceEncoder.instance().authSession();
        if (!TextUtils.isEmpty(auth.state)) {
            params.put("state", auth.state);
        }

        HttpRequest request = HttpRequest.post()
                .url(DO_BIND_PHONE_URL)
                .params(params);
        final ResultCallback<ApiResponse> callback = new ResultCallback<ApiResponse>() {
            @Override
            public void onResult(ApiResult<ApiResponse> result) {
                // A success result can still carry a non-OK code, so the code decides the outcome.
                if (result.isSuccess()) {
                    int res = result.code();
                    switch (res) {
                        case ApiResult.OK:
                            // Records the bind in the shared session so later reads of phoneBound
                            // see it without another state check.
                            DeviceEncoder.instance().authSession().phoneBound = STATE_BOUND;
                            listener.onPhoneBindResult(RESULT_SUCCESS,
                                    ResUtil.string(ResUtil.stringId("m4399_ope_bind_phone_success")));
                            break;
                        // 用户状态失效，按未登录返回
                        case 607:
                        case 608:
                            listener.onPhoneBindResult(RESULT_NOT_LOGGED_IN,
                                    ResUtil.string(ResUtil.stringId("m4399_ope_error_unlogin")));
                            break;
                        default:
                            // Any other code is passed on with the server's own message text.
                            JSONObject json = result.data().json();
                            listener.onPhoneBindResult(RESULT_CHECK_FAILED, json.optString("message"));
                    }
                    // Closes the dialog for every answer in this branch, including rejected codes.
                    // When the result is not a success, the dialog stays open so the user can try
                    // again.
                    dialog.dismiss();
                } else {
                    listener.onPhoneBindResult(RESULT_CHECK_NETWORK_FAILED,
                            ResUtil.string(ResUtil.stringId("m4399_ope_bind_phone_failure")));
                }
            }
        };
        request.execute(ApiResponse.class, callback);
    }

    /**
     * Posts the session state as is, even when empty, unlike the other requests. It stores the
     * returned phone_bound in the session before mapping it to a message.
     */
    public void checkPhoneBindState(final OperateCenter.OnCheckPhoneBindStateListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("device", DeviceEncoder.instance().device());
        params.put("state", DeviceEncoder.instance().authSession().state);
        params.put("top_bar", "1");
        params.put("refresh", "1");

        HttpRequest request = HttpRequest.post()
                .url(OAUTH_URL)
                .params(params);
        final ResultCallback<ApiResponse> callback = new ResultCallback<ApiResponse>() {
            @Override
            public void onResult(ApiResult<ApiResponse> result) {
                if (result.isSuccess()) {
                    JSONObject json = result.data().json();
                    // When phone_bound is missing the state becomes -2, which has no entry in the
                    // map below, so the listener then gets a null message.
                    int state = json.optInt("phone_bound", -2);
                    DeviceEncoder.instance().authSession().phoneBound = state;
                    Map<Integer, String> stringMap = new HashMap<>();
                    stringMap.put(STATE_NOT_LOGGED_IN, ResUtil.string(ResUtil
                            .stringId("m4399_ope_no_login")));
                    stringMap.put(STATE_BOUND, ResUtil.string(ResUtil
                            .stringId("m4399_ope_bind_phone_state_set_bound")));
                    stringMap.put(STATE_UNBOUND, ResUtil.string(ResUtil
                            .stringId("m4399_ope_bind_phone_state_set_unbind")));
                    stringMap.put(STATE_NO_SET_BIND, ResUtil.string(ResUtil
                            .stringId("m4399_ope_bind_phone_state_no_set_bind")));
                    stringMap.put(STATE_NO_SET_UNBIND, ResUtil.string(ResUtil
                            .stringId("m4399_ope_bind_phone_state_no_set_unbind")));
                    listener.onCheckPhoneBindState(state, stringMap.get(state));
                } else {
                    // A failed result whose code is still OK is treated as a check failure; any
                    // other code is treated as a network failure.
                    int res = result.code();
                    if (res == ApiResult.OK) {
                        listener.onCheckPhoneBindState(RESULT_CHECK_FAILED,
                                ResUtil.string(ResUtil.stringId("m4399_ope_bind_phone_check_state_failure")));
                    } else {
                        listener.onCheckPhoneBindState(RESULT_CHECK_NETWORK_FAILED,
                                ResUtil.string(ResUtil.stringId("m4399_ope_bind_phone_check_state_failure_network")));
                    }
                }
            }
        };
        request.execute(ApiResponse.class, callback);
    }

    /**
     * Builds and shows the dialog. Cancelling reports RESULT_CANCELED. Confirming checks the input
     * and starts bindPhone without closing the dialog, and bindPhone closes it once the server
     * answers with a success result.
     */
    public void showBindPhoneDialog(Activity activity, final OperateCenter.OnPhoneBindResultListener listener) {
        BindPhoneDialog dialog = new BindPhoneDialog(activity,
                new AbsDialog.Options()
                        .negative(ResUtil.stringId("m4399_ope_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                listener.onPhoneBindResult(RESULT_CANCELED,
                                        ResUtil.string(ResUtil.stringId("m4399_ope_bind_phone_cancel_bind")));
                            }
                        })
                        .positive(ResUtil.stringId("m4399_ope_bind_phone_positive"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The cast expects the dialog handed to this callback to be the
                                // BindPhoneDialog built here.
                                BindPhoneDialog bindDialog = (BindPhoneDialog) dialog;
                                EditText phoneEdit = bindDialog.findViewById(ResUtil.viewId("m4399_ope_id_edt_phone"));
                                EditText smsCodeEdit = bindDialog.findViewById(ResUtil.viewId("m4399_ope_id_edt_sms_code"));
                                String phone = phoneEdit.getText().toString();
                                String smsCode = smsCodeEdit.getText().toString();
                                // validateInput returns true on rejected input and has already
                                // shown the reason.
                                if (bindDialog.validateInput(phone, smsCode)) {
                                    return;
                                }
                                bindPhone(bindDialog, phone, smsCode, listener);
                            }
                        })
        );
        dialog.show();
    }

    /**
     * State codes that checkPhoneBindState maps to messages; they match the phone_bound values it
     * reads.
     */
    public static final int STATE_NOT_LOGGED_IN = 0;
    private static final int STATE_BOUND = 1;
    private static final int STATE_UNBOUND = 2;
    private static final int STATE_NO_SET_BIND = 3;
    private static final int STATE_NO_SET_UNBIND = 4;

    /**
     * Several result codes share values. 0 is shared with STATE_NOT_LOGGED_IN, -1 is both network
     * failure and RESULT_FAILED, and -2 is both check failure and RESULT_REQUEST_FAILED, so a
     * listener can tell them apart only by which call reported them.
     */
    public static final int RESULT_NOT_LOGGED_IN = 0;
    public static final int RESULT_PENDING = 1;
    private static final int RESULT_SUCCESS = 2;
    public static final int RESULT_INVALID_INPUT = 3;
    public static final int RESULT_ALREADY_BOUND = 4;
    private static final int RESULT_CHECK_NETWORK_FAILED = -1;
    private static final int RESULT_CHECK_FAILED = -2;
    private static final int RESULT_FAILED = -1;
    private static final int RESULT_REQUEST_FAILED = -2;
    private static final int RESULT_CANCELED = -3;
    public static final int RESULT_UNKNOWN_ERROR = -4;
}
