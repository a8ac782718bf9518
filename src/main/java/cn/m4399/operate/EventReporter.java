/*
 * Posts one statistics event as a form holding the event name, the data turned into JSON text at
 * call time, and the encoded device. The answer is only checked so that a failure can be logged as
 * a warning; nothing goes back to the caller.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.HttpRequest;

import org.json.JSONObject;

/**
 * Sends statistics events to the server, fire-and-forget; a failure is only logged.
 */
public final class EventReporter {
    private static final String URL = "https://m.sdk-api.example/openapiv2/stat-report.html";

    private EventReporter() {
    }

    /**
     * data must not be null, since toString is called on it directly.
     */
    public static void report(final String event, JSONObject data) {
        HttpRequest.post().url(URL)
                .form("event", event)
                .form("data", data.toString())
                .form("device", DeviceEncoder.getInstance().device())
                .execute(ApiResponse.class, new ResultCallback<ApiResponse>() {
                    @Override
                    public void onResult(ApiResult<ApiResponse> result) {
                        if (!result.isSuccess()) {
                            Logger.w("report of %s failed: %d %s", event, result.getCode(), result.getMessage());
                        }
                    }
                });
    }
}
