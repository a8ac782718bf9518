/*
 * A sample game activity that initialises the SDK in onCreate and prints the init and
 * account-switch callbacks. It comes with a Robolectric test, Run, that plays a login through the
 * SDK's web login page. main runs that test with JUnitCore, prints any failure traces, and exits
 * with 0 on success or 1 otherwise, so the sample can run outside a test suite.
 */
package cn.m4399.operate.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.AuthSession;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.TestKit;
import cn.m4399.operate.User;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.component.OperateActivity;

/**
 * The example: a sample game activity that starts the SDK as a game does, run under Robolectric against the
 * stand-in. Run: mvn -B process-test-classes exec:exec@example
 */
public class SampleGame extends FragmentActivity {
    /**
     * Set by the init callback. Run waits for it before starting the login.
     */
    boolean initFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialises the SDK with the app key and portrait orientation. The listener only prints
        // the outcome and marks init as finished.
        OperateCenter.getInstance().init(this,
                new OperateConfig("sample-app-key", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
                new OperateCenter.OnInitGloabListener() {
                    @Override
                    public void onInitFinished(boolean isLogin, User user) {
                        System.out.println("init finished: isLogin=" + isLogin + ", user=" + describe(user));
                        initFinished = true;
                    }

                    @Override
                    public void onSwitchUserAccountFinished(boolean isLogin, User user) {
                        System.out.println("switched account: isLogin=" + isLogin + ", user=" + describe(user));
                    }
                });
    }

    static String describe(User user) {
        // A null user prints as "none", so both callbacks can pass whatever user they receive.
        return user == null ? "none" : "uid " + user.uid + ", name " + user.name;
    }

    /** The run itself, under Robolectric. */
    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void play() {
            SampleGame game = Robolectric.buildActivity(SampleGame.class).setup().get();
            TestKit.idleUntil(() -> game.initFinished);
            // Login: the game asks the SDK to log in; the SDK's login page opens, where the user signs in
            // (played here: the stand-in gives the code that the page goes to the OAuth callback with).
            AtomicReference<ApiResult<AuthSession>> login = new AtomicReference<>();
            // The result callback stores the ApiResult so that the test can wait for it.
            AccountApi.request(game, 20, login::set);
            // The login request starts the login page as a new activity, and the next line builds
            // OperateActivity from that intent.
            TestKit.idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
            OperateActivity page = Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity())
                    .setup().get();
            WebView web = page.findViewById(ResUtil.id("m4399_id_webview"));
            // The code comes from the stubbed OAuth login answer for the given player name.
            String code = TestKit.stub("/stub/oauth-login", "name", "sample-player").optJSONObject("result").optString("code");
            // Handing the callback URL with that code to the page's WebViewClient completes the
            // login without a real page load. The result then arrives through login::set.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                    "https://m.sdk-api.example/openapi/oauth-callback.html?code=" + code);
            TestKit.idleUntil(() -> login.get() != null);
            // Prints the result code and the user taken from the session data.
            System.out.println("login: code " + login.get().getCode() + ", user " + describe(login.get().getData().getUser()));
        }
    }

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Run.class);
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        System.out.println(result.wasSuccessful() ? "example finished" : "example failed");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
