package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import cn.m4399.operate.account.LoginInfo;
import cn.m4399.operate.support.network.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's state: the game's current activity, the app context, the config, the login session,
 * and the device string sent with requests (Base64 of a JSON object).
 */
public class DeviceEncoder {
    static final String SDK_VERSION = "1.0.0";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final DeviceEncoder instance = new DeviceEncoder();

    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private Context context;
    private OperateConfig config;
    private AuthSession session = new AuthSession();
    private String udid = "";
    private String deviceId;

    public static DeviceEncoder getInstance() {
        return instance;
    }

    public static DeviceEncoder instance() { return getInstance(); }

    void init(Activity activity, OperateConfig config) {
        this.context = activity.getApplicationContext();
        this.config = config;
        setActivity(activity);
        deviceId = Prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            Prefs.putString(KEY_DEVICE_ID, deviceId);
        }
    }

    void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /** The game's current activity; null when none is alive. */
    public Activity getActivity() {
        return activityRef.get();
    }

    public Activity activity() { return getActivity(); }

    public Context getContext() {
        return context;
    }

    public OperateConfig getConfig() {
        return config;
    }

    /** The session of the logged-in user; an empty one when logged out. */
    public AuthSession authSession() {
        return session;
    }

    public AuthSession getSession() { return authSession(); }

    public AuthSession userInfo() { return authSession(); }

    /** Null ends the session. */
    public void setSession(AuthSession session) {
        this.session = session == null ? new AuthSession() : session;
    }

    public User getUser() {
        return session.getUser();
    }

    public String device() {
        return encode(deviceJson());
    }

    public String encode() { return device(); }

    public String device(String uid) {
        JSONObject json = deviceJson();
        try {
            json.put("uid", uid);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return encode(json);
    }

    public String encode(String uid) { return device(uid); }

    private JSONObject deviceJson() {
        try {
            return new JSONObject()
                    .put("udid", udid)
                    .put("device_id", deviceId)
                    .put("model", Build.MODEL)
                    .put("app_key", config.appKey)
                    .put("sdk_version", SDK_VERSION);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    // ---- Login: the refresh-token login, the login settings that the device check answers,
    // the udid that the game box hands back, and the current user.
    private final LoginConfig loginConfig = new LoginConfig();
    private final GameBoxInfo gameBoxInfo = new GameBoxInfo();

    public void refreshLogin(String refreshToken, String uid, ResultCallback<LoginInfo> callback) {
        HttpRequest.post()
                .url("https://m.sdk-api.example/openapiv2/oauth-getinfobyrefresh.html")
                .form("refresh_token", refreshToken)
                .form("device", device(uid))
                .execute(LoginInfo.class, callback);
    }

    public LoginConfig loginConfig() {
        return loginConfig;
    }

    public GameBoxInfo gameBoxInfo() {
        return gameBoxInfo;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    /** The uid of the SDK's own session, sent along with a game box login. */
    public String suid() {
        return session.userId;
    }

    public User currentUser() { return getUser(); }

    public static class LoginConfig {
        /** Whether login may go through the installed game box. */
        public boolean gameBoxLogin = true;
        /** Whether a game box login sends suid(). */
        public boolean withSuid;
    }

    public static class GameBoxInfo {
        public String downloadUrl;
    }

    // ---- Real-name check and anti-addiction ----
    private static final String AUTH_STATE_URL = "https://m.sdkapi.example/openapiv2/realname-state.html";
    private OperateCenter.NameAuthSuccessListener nameAuthListener;
    private final FloatIcon floatIcon = new FloatIcon();
    private final ExitHandler exitHandler = new ExitHandler();

    /**
     * Asks the server for the user's real-name state: success, with the session and its authResult,
     * when the user has a real name. toast: show the server's message when not.
     */
    public void requestAuth(final boolean toast, final ResultCallback<AuthSession> callback) {
        HttpRequest.post().url(AUTH_STATE_URL).form("state", session.state).form("device", device())
                .execute(ApiResponse.class, new ResultCallback<ApiResponse>() {
                    @Override
                    public void onResult(ApiResult<ApiResponse> result) {
                        String authResult = result.isSuccess() ? result.getData().getJson().optString("auth_result") : "";
                        if (TextUtils.isEmpty(authResult)) {
                            if (toast) {
                                ToastUtil.show(result.getMessage());
                            }
                            callback.onResult(new ApiResult<AuthSession>(result.getCode(), false, result.getMessage()));
                            return;
                        }
                        session.authResult = authResult;
                        callback.onResult(new ApiResult<>(ApiResult.OK, session));
                    }
                });
    }

    /** The game's listener of a real-name check done on the foreign-user page; null when none. */
    public OperateCenter.NameAuthSuccessListener getNameAuthListener() {
        return nameAuthListener;
    }

    public void setNameAuthListener(OperateCenter.NameAuthSuccessListener listener) {
        this.nameAuthListener = listener;
    }

    public FloatIcon getFloatIcon() {
        return floatIcon;
    }

    public ExitHandler getExitHandler() {
        return exitHandler;
    }

    /** The SDK's float icon in its plainest form: where it stands, and a touch on it. */
    public static class FloatIcon {
        private final Map<String, Integer> position = new HashMap<>();

        FloatIcon() {
            position.put("x", 0);
            position.put("y", 0);
        }

        public Map<String, Integer> getPosition() {
            return position;
        }

        public void onTouched() {
            Logger.d("float icon touched");
        }
    }

    /** Ends the game when an anti-addiction prompt says so. */
    public class ExitHandler {
        public void exit() {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    // Recharge: the game's identity on the platform, sent with recharge requests.
    public GameInfo getGameInfo() {
        return new GameInfo(config.appKey);
    }

    public static class GameInfo {
        public final String gameUnion;

        GameInfo(String gameUnion) {
            this.gameUnion = gameUnion;
        }
    }
}
