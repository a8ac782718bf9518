/*
 * Builds and sends one HTTP GET or POST whose answer is a JSON object, and hands the outcome to a
 * ResultCallback on the main thread. Chained calls fill the URL and the ordered query and form
 * maps. execute() then runs perform() on the shared EXECUTOR, which sends the request, reads the
 * body as JSON, creates the ResponseHandler by reflection and lets it judge and parse the answer.
 * The ApiResult is posted to the main looper, so the callback runs on the UI thread while network
 * and parsing stay off it. ImageLoader reuses EXECUTOR and readBytes.
 */
package cn.m4399.operate.support.network;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A GET or POST request, built in a chain. execute() runs it on a background thread, lets the
 * handler read the JSON answer there, and delivers the ApiResult on the main thread.
 */
public class HttpRequest {
    /**
     * A cached pool starts a new thread whenever none is idle, so requests do not queue behind
     * each other; it is package-private so ImageLoader can share it.
     */
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Used for both connect and read, so a stalled request throws a SocketTimeoutException (an
     * IOException) and reports the network error.
     */
    private static final int TIMEOUT_MS = 15000;

    private final boolean isPost;
    private String url;
    /**
     * LinkedHashMaps keep parameters in insertion order; a repeated key replaces the value but
     * keeps its first position.
     */
    private final Map<String, String> query = new LinkedHashMap<>();
    private final Map<String, String> form = new LinkedHashMap<>();

    private HttpRequest(boolean isPost) {
        this.isPost = isPost;
    }

    public static HttpRequest get() {
        return new HttpRequest(false);
    }

    public static HttpRequest post() {
        return new HttpRequest(true);
    }

    public HttpRequest url(String url) {
        this.url = url;
        return this;
    }

    /** A parameter of the URL's query. */
    public HttpRequest query(String key, String value) {
        put(query, key, value);
        return this;
    }

    /** A parameter of the POST body. */
    public HttpRequest form(String key, String value) {
        put(form, key, value);
        return this;
    }

    /** Query parameters of a GET, body parameters of a POST. */
    public HttpRequest params(Map<String, ?> params) {
        for (Map.Entry<String, ?> e : params.entrySet()) {
            // The map is chosen by method, so on a POST these go into the body; query() still adds
            // to the URL of either method.
            put(isPost ? form : query, e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
        }
        return this;
    }

    /** A null value leaves the parameter out. */
    private static void put(Map<String, String> into, String key, String value) {
        if (value != null) {
            into.put(key, value);
        }
    }

    public <T extends ResponseHandler> void execute(final Class<T> handlerClass, final ResultCallback<T> callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final ApiResult<T> result = perform(handlerClass);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    private <T extends ResponseHandler> ApiResult<T> perform(Class<T> handlerClass) {
        int status = -1;
        JSONObject body;
        try {
            // The encoded query is joined with ? or, when url already has one, with &: url a/b?x=1
            // plus k=v gives a/b?x=1&k=v.
            String target = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + encode(query);
            HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (isPost) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(encode(form).getBytes("UTF-8"));
                out.close();
            }
            status = conn.getResponseCode();
            // Statuses of 400 and up carry their body in the error stream; a null stream becomes
            // "", which new JSONObject rejects, so an empty answer ends in the catch below.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            body = new JSONObject(in == null ? "" : read(in));
            conn.disconnect();
        } catch (IOException | JSONException e) {
            Logger.w("%s %s failed: %s", isPost ? "POST" : "GET", url, e);
            // Status stays -1 when the failure came before a response code was read.
            return new ApiResult<>(status, false, ResUtil.stringId("m4399_ope_verify_network_err_text"));
        }

        // The body's own code takes precedence over the HTTP status: status 200 with {"code":100}
        // gives 100, and with no code field it gives 200.
        int code = body.optInt("code", status);
        String message = body.optString("message");
        T handler = newHandler(handlerClass);
        if (!handler.isSuccess(status, body)) {
            return new ApiResult<>(code, false, message, null);
        }
        JSONObject result = body.optJSONObject("result");
        // Parsing happens only after isSuccess passes, so a failed answer returns no handler.
        handler.parse(result != null ? result : body);
        return new ApiResult<>(code, true, message, handler);
    }

    private static <T> T newHandler(Class<T> handlerClass) {
        try {
            // getDeclaredConstructor with setAccessible also reaches a private no-arg constructor;
            // a class without one throws IllegalArgumentException on the executor thread.
            Constructor<T> constructor = handlerClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(handlerClass + " needs a no-arg constructor", e);
        }
    }

    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    static String read(InputStream in) throws IOException {
        return new String(readBytes(in), "UTF-8");
    }

    static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Reads in 8 KB chunks until read returns -1, then closes the stream, so callers must not
        // use it afterwards.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
