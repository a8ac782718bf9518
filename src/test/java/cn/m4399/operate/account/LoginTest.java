/*
 * Drives the SDK's login flows end to end under Robolectric: the OAuth web page, automatic login
 * from a saved account, the game box OAuth, account switching, activation and an extra
 * verification check. Each test starts the SDK and logs out, builds the SDK's OperateActivity from
 * the intent the game recorded, and plays the user's part. It does this by feeding callback URLs
 * to the page's WebViewClient, clicking dialogs or calling JavaScript bridge objects. Accounts,
 * login codes and sessions come from the server's /stub/ endpoints through TestKit.stub. Results
 * are stored in got, and await() idles the main looper until one arrives. The tests expect 16 on
 * success, 18 on cancel and 607 for an unknown code, token or ended session.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.function.Supplier;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.AuthSession;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.DownloadTask;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.TestKit;
import cn.m4399.operate.account.verify.SmVerifyDialog;
import cn.m4399.operate.component.OperateActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The OAuth callback address; when the page navigates to it with ?code=, the navigation is
     * intercepted and the login ends.
     */
    private static final String CALLBACK = "https://m.sdk-api.example/openapi/oauth-callback.html";
    private FragmentActivity game;
    /**
     * Last result from a login callback; await() clears it, so each await waits for a new one.
     */
    private ApiResult<AuthSession> got;

    @Before
    public void startGame() {
        game = TestKit.startSdk();
        // Logging out after init makes every test begin without a valid session.
        OperateCenter.getInstance().logout();
    }

    @Test
    public void requestLogsInOnThePageThenAutomatically() {
        AccountApi.request(game, 20, r -> got = r);
        OperateActivity page = nextPage(game);
        // With no saved account, a type-20 request opens the login page instead of logging in at
        // once.
        assertTrue(shadowOf(webView(page)).getLastLoadedUrl().startsWith("https://m.sdk-api.example/openapi/oauth-login.html"));
        signIn(page, "alice");
        ApiResult<AuthSession> first = await();
        assertEquals(16, first.getCode());
        assertEquals("alice", first.getData().name);
        assertEquals(first.getData().userId, DeviceEncoder.getInstance().currentUser().uid);
        assertTrue(page.isFinishing());

        // The saved account logs in again at the device check, with no page.
        AccountApi.request(game, 20, r -> got = r);
        ApiResult<AuthSession> auto = await();
        assertEquals(16, auto.getCode());
        assertEquals(first.getData().userId, auto.getData().userId);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void gameBoxOAuthLogsInWithTheAccountItHandsBack() throws Exception {
        // Once the game box package is visible to the PackageManager, a type-0 request goes to the
        // game box's OAuth activity.
        installGameBox();
        // The game box's answer is simulated with a uid and refresh token that /stub/oauth-login
        // issues for carol.
        JSONObject box = TestKit.stub("/stub/oauth-login", "name", "carol").getJSONObject("result");
        assertEquals(16, gameBoxAnswers(Activity.RESULT_OK, new Intent().putExtra("uid", box.getString("uid"))
                .putExtra("refresh_token", box.getString("refresh_token")).putExtra("udid", "box-udid")).getCode());
        assertEquals("carol", DeviceEncoder.getInstance().currentUser().name);

        assertEquals(18, gameBoxAnswers(Activity.RESULT_CANCELED, null).getCode());
        // A token the server does not know, sent with no uid, fails with 607.
        assertEquals(607, gameBoxAnswers(Activity.RESULT_OK, new Intent().putExtra("refresh_token", "unknown")).getCode());
    }

    @Test
    public void loginWithAccountChecksTheSession() throws Exception {
        LoginManager.getInstance().loginWithAccount(game, new AuthSession(), 20, r -> got = r);
        // An empty AuthSession fails with INVALID before any request is made: got is read here
        // without idling the looper.
        assertEquals(ApiResult.INVALID, got.getCode());
        // Cleared by hand because await() was not used for the first result.
        got = null;

        AuthSession ended = session("dave");
        ended.state = "ended";
        LoginManager.getInstance().loginWithAccount(game, ended, 20, r -> got = r);
        // A session whose state is "ended" is expected to fail with 607.
        assertEquals(607, await().getCode());

        AuthSession saved = session("dave");
        LoginManager.getInstance().loginWithAccount(game, saved, 20, r -> got = r);
        ApiResult<AuthSession> result = await();
        assertEquals(16, result.getCode());
        assertEquals("dave", result.getData().name);
        // A successful login stores the given session's state in DeviceEncoder.
        assertEquals(saved.state, DeviceEncoder.getInstance().authSession().state);
    }

    @Test
    public void switchAccountOffersTheDevicesAccountThenOpensTheSwitchPage() throws Exception {
        LoginManager.getInstance().loginWithAccount(game, session("erin"), 20, r -> got = r);
        await();

        // With erin logged in, a type-21 startLogin first offers her account in a prompt.
        LoginManager.getInstance().startLogin(game, 21, r -> got = r);
        // The login's anti-addiction prompt may show too, before or after: find the quick-login prompt itself.
        Supplier<Dialog> find = () -> ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && d.findViewById(ResUtil.id("m4399_component_tv_message")) != null).findFirst().orElse(null);
        TestKit.idleUntil(() -> find.get() != null);
        Dialog prompt = find.get();
        TextView message = prompt.findViewById(ResUtil.id("m4399_component_tv_message"));
        assertTrue(message.getText().toString().contains("erin"));
        prompt.findViewById(ResUtil.id("m4399_id_tv_positive")).performClick();
        // Clicking the positive button closes the prompt and leads to the switch page, whose URL
        // carries the device's udid.
        assertFalse(prompt.isShowing());

        OperateActivity page = nextPage(game);
        assertTrue(shadowOf(webView(page)).getLastLoadedUrl().contains("oauth-switch.html?udid="));
        signIn(page, "frank");
        assertEquals("frank", await().getData().name);
    }

    @Test
    public void loginPageFollowsTheCallbackTheBackKeyAndItsJsObject() throws Exception {
        AccountApi.request(game, 0, r -> got = r);
        OperateActivity page = nextPage(game);
        WebView web = webView(page);
        // An ordinary page URL is left to the WebView to load; only the callback is intercepted.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://m.sdk-api.example/openapi/oauth-login.html?step=2"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, CALLBACK + "?code=unknown"));
        // An unknown code fails the login with 607 and closes the page.
        assertEquals(607, await().getCode());
        assertTrue(page.isFinishing());

        AccountApi.request(game, 0, r -> got = r);
        page = nextPage(game);
        // The login page exposes this bridge to its JavaScript under the name
        // javaWechatLoginSupport.
        LoginWebFragment.WechatSupport js = (LoginWebFragment.WechatSupport)
                shadowOf(webView(page)).getJavascriptInterface("javaWechatLoginSupport");
        String boxUrl = DeviceEncoder.getInstance().gameBoxInfo().downloadUrl;
        assertFalse(js.isWechatInstalled());
        assertFalse(js.isGameBoxInstalled());
        // Robolectric's PackageManager has neither app installed, and the game box download has
        // not started yet.
        assertEquals(DownloadTask.STATUS_PENDING, js.getUrlStatus(boxUrl));
        // The game box is downloaded and handed to the system installer.
        js.startDownloadGameBox();
        TestKit.idleUntil(() -> js.getUrlStatus(boxUrl) == DownloadTask.STATUS_SUCCESSFUL);
        // The intent is recorded on the application rather than the page, because the install is
        // started from the application context.
        assertEquals("application/vnd.android.package-archive", shadowOf(game.getApplication()).getNextStartedActivity().getType());
        installGameBox();
        assertTrue(js.isGameBoxInstalled());
        // Once the box is installed, its URL status reads 0 instead of SUCCESSFUL.
        assertEquals(0, js.getUrlStatus(boxUrl));

        js.doOauthLogin();
        ShadowActivity.IntentForResult oauth = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("com.m4399.gamecenter.action.OAUTH", oauth.intent.getAction());
        // Masked to the low 16 bits because a FragmentActivity packs the requesting fragment's
        // index into the upper bits of the request code.
        assertEquals(520, oauth.requestCode & 0xffff);

        // Leaving the page with the back key cancels the login with 18 and finishes the page.
        page.onBackPressed();
        ApiResult<AuthSession> back = await();
        assertEquals(18, back.getCode());
        assertFalse(back.isSuccess());
        assertTrue(page.isFinishing());
    }

    @Test
    public void logoutEndsTheSessionAndTheNextLoginStartsFromTheDeviceCheck() {
        AccountApi.request(game, 20, r -> got = r);
        signIn(nextPage(game), "gina");
        assertEquals(16, await().getCode());

        OperateCenter.getInstance().logout();
        assertFalse(DeviceEncoder.getInstance().authSession().isValid());

        AccountApi.request(game, 20, r -> got = r);
        // After logout, a type-20 request opens the login page again instead of logging in
        // automatically, and delivers no result yet.
        assertTrue(shadowOf(webView(nextPage(game))).getLastLoadedUrl().contains("oauth-login.html"));
        assertNull(got);
    }

    @Test
    public void anInactiveAccountIsActivatedWithItsCode() {
        // inactive=1 makes /stub/oauth-login create an account that needs activation and return
        // its activation code.
        String code = TestKit.stub("/stub/oauth-login", "name", "hank", "inactive", "1").optJSONObject("result")
                .optString("activation_code");
        // Cancel, then a wrong code: the login fails with no session and no auto-login record, so
        // the next login (type 20) opens the page again.
        String[] codes = {code, "zzzzzz", code};
        int[] buttons = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_POSITIVE};
        for (int i = 0; i < 3; i++) {
            AccountApi.request(game, 20, r -> got = r);
            signIn(nextPage(game), "hank");
            TestKit.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(codes[i]);
            dialog.getButton(buttons[i]).performClick();
            // Round by round: cancel gives 18, the wrong code zzzzzz gives 25, and the right code
            // gives 16.
            assertEquals(new int[]{18, 25, 16}[i], await().getCode());
            // Only the last round, with the right code, leaves a valid session.
            assertEquals(i == 2, DeviceEncoder.getInstance().authSession().isValid());
        }
        assertTrue(DeviceEncoder.getInstance().authSession().activated);
    }

    @Test
    public void aCheckThatTheCallbackAsksForIsPassedBeforeTheLogin() throws Exception {
        // verify=sm makes kate's login ask for the extra check before it completes.
        TestKit.stub("/stub/oauth-login", "name", "kate", "verify", "sm");
        AccountApi.request(game, 0, r -> got = r);
        signIn(nextPage(game), "kate");
        TestKit.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SmVerifyDialog);
        WebView web = ShadowDialog.getLatestDialog().findViewById(ResUtil.id("m4399_id_webview"));
        Object bridge = shadowOf(web).getJavascriptInterface("SmJsInterface");
        // Called by reflection because only an Object is at hand; setAccessible allows the call
        // when the bridge's class is not public.
        Method onSuccess = bridge.getClass().getMethod("onSuccess", String.class);
        onSuccess.setAccessible(true);
        // The JSON reports a pass with a rid that /stub/verify/sm-pass issues, as the check page
        // would on success.
        onSuccess.invoke(bridge, "{\"pass\":true,\"rid\":\"" + TestKit.stub("/stub/verify/sm-pass").getString("rid") + "\"}");
        assertEquals("kate", await().getData().name);
    }

    @Test
    public void autoLoginLetsTheUserPickAnotherAccountOfTheDevice() throws Exception {
        AccountApi.request(game, 20, r -> got = r);
        signIn(nextPage(game), "jack");
        await();
        LoginManager.getInstance().loginWithAccount(game, session("ivy"), 0, r -> got = r);
        // Two accounts, jack and ivy, have now logged in on this device.
        await();

        AccountApi.request(game, 20, r -> got = r);
        TestKit.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // With both accounts saved, the type-20 request shows a list instead of logging in; item 1
        // is expected to be ivy.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("ivy", await().getData().name);
    }

    private ApiResult<AuthSession> gameBoxAnswers(int resultCode, Intent data) {
        AccountApi.request(game, 0, r -> got = r);
        OperateActivity host = nextPage(game);
        ShadowActivity.IntentForResult oauth = shadowOf(host).getNextStartedActivityForResult();
        // The host page starts the game box's OAuth for a result; receiveResult feeds back the
        // chosen result code and data.
        assertEquals("com.m4399.gamecenter", oauth.intent.getPackage());
        assertEquals(520, oauth.requestCode & 0xffff);
        shadowOf(host).receiveResult(oauth.intent, resultCode, data);
        ApiResult<AuthSession> result = await();
        assertTrue(host.isFinishing());
        return result;
    }

    private void installGameBox() {
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        // Registering a PackageInfo under the game box's package name is enough for the SDK to see
        // it as installed.
        shadowOf(game.getPackageManager()).installPackage(box);
    }

    private static AuthSession session(String name) throws Exception {
        // The server issues a state and uid for the name, giving a session that loginWithAccount
        // accepts.
        JSONObject json = TestKit.stub("/stub/session", "name", name);
        AuthSession session = new AuthSession();
        session.state = json.getString("state");
        session.userId = json.getString("uid");
        return session;
    }

    /** The user signs in on the page, which then goes to the OAuth callback with its code. */
    private static void signIn(OperateActivity page, String name) {
        String code = TestKit.stub("/stub/oauth-login", "name", name).optJSONObject("result").optString("code");
        WebView web = webView(page);
        // True means the page's client intercepted the callback instead of loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, CALLBACK + "?code=" + code));
    }

    private static OperateActivity nextPage(Activity from) {
        // The SDK's own page: the game box intent of an earlier round may still be on the list.
        TestKit.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null
                && shadowOf(from).peekNextStartedActivity().getComponent() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Robolectric only records started intents, so the page is built from the intent and taken
        // through its lifecycle by setup().
        return Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
    }

    private static WebView webView(Activity page) {
        return page.findViewById(ResUtil.id("m4399_id_webview"));
    }

    private ApiResult<AuthSession> await() {
        // Fails after about 10 s when no callback arrives.
        TestKit.idleUntil(() -> got != null);
        ApiResult<AuthSession> result = got;
        got = null;
        return result;
    }
}
