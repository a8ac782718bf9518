package cn.m4399.operate;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Shared test helper: idles the paused main looper, calls the stand-in's /stub/ paths, starts the SDK. */
public final class TestKit {

    /** Idles the main looper until cond holds; fails after about 10 s. */
    public static void idleUntil(BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not met in 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** POSTs the form k1=v1&k2=v2... to the stand-in's path and returns its JSON answer. */
    public static JSONObject stub(String path, String... kv) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i + 1 < kv.length; i += 2) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("https://m.sdk-api.example" + path).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError("stand-in call " + path + " failed", e);
        }
    }

    /** Builds a FragmentActivity and runs the SDK's init on it, as a game does; returns the activity. */
    public static FragmentActivity startSdk() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OperateCenter.getInstance().init(activity,
                new OperateConfig("test-app-key", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
                new OperateCenter.OnInitGloabListener() {
                    @Override
                    public void onInitFinished(boolean isLogin, User user) {
                    }

                    @Override
                    public void onSwitchUserAccountFinished(boolean isLogin, User user) {
                    }
                });
        return activity;
    }
}
