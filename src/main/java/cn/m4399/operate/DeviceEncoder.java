package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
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

    // Recharge area: the game's identity on the platform, sent with recharge requests.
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
