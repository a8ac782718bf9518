/*
 * Runs HttpRequest from end to end against the server at m.sdk-api.example. GET query parameters
 * and POST params reach the server and come back in its JSON answer. An HTTP error keeps its
 * status and message with no data, and an unreachable host gives code -1 with the network error
 * text. Every request goes through run, which waits on the paused main looper until the callback
 * has fired.
 */
package cn.m4399.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ApiResult;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.TestKit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private static final String SESSION = "https://m.sdk-api.example/stub/session";

    @Before
    public void setUp() {
        TestKit.startSdk();
    }

    /**
     * Executes the request, then idles the main looper until the callback has stored a result. The
     * callback asserts that it runs on the main looper, so each result checked in these tests was
     * delivered there. The one-element array lets the anonymous callback hand its result out.
     */
    private static ApiResult<ApiResponse> run(HttpRequest request) {
        final ApiResult<?>[] out = new ApiResult<?>[1];
        request.execute(ApiResponse.class, new ResultCallback<ApiResponse>() {
            @Override
            public void onResult(ApiResult<ApiResponse> result) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                out[0] = result;
            }
        });
        TestKit.idleUntil(() -> out[0] != null);
        @SuppressWarnings("unchecked") ApiResult<ApiResponse> result = (ApiResult<ApiResponse>) out[0];
        return result;
    }

    @Test
    public void getAndPostReachTheServerWithTheirParameters() {
        ApiResult<ApiResponse> got = run(HttpRequest.get().url(SESSION).query("name", "alice"));
        assertTrue(got.isSuccess());
        assertEquals(200, got.getCode());
        // The session path echoes the parameters it received, so reading name back proves the
        // query reached the server.
        assertEquals("alice", got.getData().getJson().optString("name"));

        ApiResult<ApiResponse> posted = run(HttpRequest.post().url(SESSION)
                .params(Collections.singletonMap("name", "bob")));
        assertTrue(posted.isSuccess());
        assertEquals("bob", posted.getData().json().optString("name"));
        // After a POST the answer must also carry a non-empty state field, which was never passed
        // in params.
        assertFalse(posted.getData().getJson().optString("state").isEmpty());
    }

    @Test
    public void failuresCarryTheServerAnswerOrANetworkError() {
        // A path the server does not know answers 404; the result keeps that status and the
        // server's message, and has no data.
        ApiResult<ApiResponse> missing = run(HttpRequest.post().url("https://m.sdk-api.example/openapiv2/none.html")
                .form("name", "carol"));
        assertFalse(missing.isSuccess());
        assertEquals(404, missing.getCode());
        assertEquals("not found", missing.getMessage());
        assertNull(missing.getData());

        // Port 1 on the loopback address gives no HTTP answer, so the expected code is -1 and the
        // message is the SDK's localized network error string.
        ApiResult<ApiResponse> down = run(HttpRequest.get().url("https://127.0.0.1:1/"));
        assertFalse(down.isSuccess());
        assertEquals(-1, down.getCode());
        assertEquals(ResUtil.getString(ResUtil.stringId("m4399_ope_verify_network_err_text")), down.getMessage());
    }
}
