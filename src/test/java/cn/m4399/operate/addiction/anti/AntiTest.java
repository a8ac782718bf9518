/*
 * Robolectric tests of the anti-addiction prompts that AntiController shows after a login: the
 * rules dialog for minors, the visitor popup, the visitor dialog and the timed banner bubble, with
 * their buttons and links. setUp clears any pending popup, starts the SDK, initialises
 * OperateCenter with a listener that records switched users, and logs in through
 * RealNameTest.login. loggedIn sets NoticeManager's logged-in flag to trigger the prompt and waits
 * for a dialog of the wanted type. Banners are found among the views in the game window's window
 * manager, not among dialogs.
 */
package cn.m4399.operate.addiction.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.AuthSession;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.TestKit;
import cn.m4399.operate.User;
import cn.m4399.operate.account.notice.NoticeManager;
import cn.m4399.operate.component.BBSJsInterface;
import cn.m4399.operate.component.BannerNotice;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.realname.auth.NameAuthDialog;
import cn.m4399.operate.support.app.HtmlDialog;

/** Issue 7: the anti-addiction prompts that a login brings, and their buttons and links. */
@RunWith(RobolectricTestRunner.class)
public class AntiTest {
    /**
     * The page that both the rules dialog loads and the rules link opens.
     */
    private static final String RULES = "https://m.sdkapi.example/openapiv2/anti-rules.html";
    private FragmentActivity game;
    private AuthSession session;
    /**
     * Filled by onSwitchUserAccountFinished; the switch-account test waits on it.
     */
    private final List<User> switched = new ArrayList<>();

    @Before
    public void setUp() {
        AntiController.getInstance().closePopup(); // a state an earlier test left pending
        game = TestKit.startSdk();
        // Initialising OperateCenter here installs the listener whose switch callback fills
        // switched.
        OperateCenter.getInstance().init(game, new OperateConfig("test-app-key", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
                new OperateCenter.OnInitGloabListener() {
                    public void onInitFinished(boolean isLogin, User user) { }

                    public void onSwitchUserAccountFinished(boolean isLogin, User user) { switched.add(user); }
                });
        BannerNotice.newInstance().destroy(); // banners share static state between tests
        // The session's state keys the stub calls below to this user.
        session = RealNameTest.login();
    }

    /** The SDK's own start: a login asks the stand-in for the state; returns the dialog shown. */
    private <T extends Dialog> T loggedIn(Class<T> type) {
        NoticeManager.getInstance().setLoggedIn(true);
        return shown(type);
    }

    private static <T extends Dialog> T shown(Class<T> type) {
        // Waits until the latest dialog is of the wanted type and showing, so a dialog of another
        // type shown in between does not end the wait.
        TestKit.idleUntil(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    private static String text(Dialog dialog, String id) {
        View view = dialog.findViewById(ResUtil.id(id));
        // Returns null for a view that is not visible, so an assertion tells a hidden view from an
        // empty one.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private static void click(Dialog dialog, String id) {
        dialog.findViewById(ResUtil.id(id)).performClick();
    }

    private void registerMinor() {
        // Registers this session with a real name and ID card through the stub, so the next login
        // prompt is the minor's rules dialog.
        TestKit.stub("/openapiv2/realname-verify.html", "state", session.state, "realname", "Li Lei", "idcard", "110105201501010033");
    }

    /** The banners of the game's window. */
    private List<View> banners() {
        List<View> banners = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // A window view counts as a banner only if it contains the banner content view.
            if (v.findViewById(ResUtil.id("m4399_ope_id_banner_content")) != null) banners.add(v);
        }
        return banners;
    }

    @Test
    public void minorGetsTheRulesDialogWhoseLinkRoutesToTheGameBox() {
        registerMinor();
        // The rules dialog's content, embedded page and both buttons are checked as shown.
        AddictionDialog dialog = loggedIn(AddictionDialog.class);
        assertTrue(text(dialog, "m4399_ope_id_tv_anti_content").startsWith("Players under 18"));
        WebView page = (WebView) dialog.findViewById(ResUtil.id("m4399_ope_id_wv_anti_page"));
        assertEquals(RULES, shadowOf(page).getLastLoadedUrl());
        assertEquals("Rules", text(dialog, "m4399_ope_id_tv_anti_link"));
        assertEquals("I see", text(dialog, "m4399_id_tv_positive"));
        assertEquals("Exit game", text(dialog, "m4399_id_tv_negative"));

        // With the game box's router installed the link routes there.
        Intent router = new Intent("com.m4399.gamecenter.action.ROUTER").setPackage("com.m4399.gamecenter");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.m4399.gamecenter";
        info.activityInfo.name = "Router";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(router, info);
        click(dialog, "m4399_ope_id_tv_anti_link");
        Intent routed = shadowOf(game).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.ROUTER", routed.getAction());
        assertEquals(7, routed.getIntExtra("route_id", 0));
        assertEquals("anti", routed.getStringExtra("extra_main_anti"));

        // CLOSE_POPUP closes it; a logout dismisses a new one.
        click(dialog, "m4399_id_tv_positive");
        assertFalse(dialog.isShowing());
        // Logging in again brings a new rules dialog, which logout dismisses.
        dialog = loggedIn(AddictionDialog.class);
        OperateCenter.getInstance().logout();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void visitorPopupOpensItsLinkThenTheVisitorDialogThenTheBubble() {
        // The state comes while the login page finishes: the popup shows once the game is back.
        Robolectric.buildActivity(Activity.class).setup().get().finish();
        NoticeManager.getInstance().setLoggedIn(true);
        // Waits 1.5 s of wall-clock time, not looper time, to show the popup is not shown in the
        // meantime.
        long back = System.currentTimeMillis() + 1500;
        TestKit.idleUntil(() -> System.currentTimeMillis() > back);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        new Instrumentation().callActivityOnResume(game);
        PopupDialog popup = shown(PopupDialog.class);
        assertEquals("Register your real name to keep playing; visitors may play 60 minutes.", text(popup, "m4399_ope_id_tv_anti_content"));
        assertEquals("Register now", text(popup, "m4399_ope_id_tv_anti_primary"));
        assertEquals("Play as visitor", text(popup, "m4399_ope_id_tv_anti_secondary"));

        // Without the game box the link opens in an HtmlDialog with the "operateSDK" object.
        click(popup, "m4399_ope_id_tv_anti_link");
        HtmlDialog html = shown(HtmlDialog.class);
        WebView web = (WebView) html.findViewById(ResUtil.id("m4399_id_webview"));
        assertEquals(RULES, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("operateSDK") instanceof BBSJsInterface);
        html.dismiss();

        // NEW_POPUPS "visitor", then NEW_POPUPS "bubble".
        click(popup, "m4399_ope_id_tv_anti_secondary");
        VisitorDialog visitor = shown(VisitorDialog.class);
        assertFalse(popup.isShowing());
        assertEquals("As a visitor you may play 60 minutes in 15 days.", text(visitor, "m4399_ope_id_tv_anti_content"));
        assertEquals("Switch account", text(visitor, "m4399_id_tv_negative"));
        click(visitor, "m4399_id_tv_positive");
        assertFalse(visitor.isShowing());
        TestKit.idleUntil(() -> banners().size() == 1);
        TextView bubble = banners().get(0).findViewById(ResUtil.id("m4399_ope_id_banner_content"));
        assertEquals("Visitor mode: 60 minutes left.\u3000Register", bubble.getText().toString());
        // The text after the ideographic space is the one clickable span, the register link.
        assertEquals(1, ((Spanned) bubble.getText()).getSpans(0, bubble.length(), ClickableSpan.class).length);

        // It closes after its 5 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(banners().isEmpty());
    }

    @Test
    public void bubbleWithoutDurationOrLinkClosesOnItsButton() throws Exception {
        JSONObject state = TestKit.stub("/openapiv2/anti-state.html", "state", session.state);
        // Duration 0 and no action: the bubble has no timer and no link, so its text lacks the
        // register part.
        JSONObject bubble = state.getJSONObject("popups").getJSONObject("bubble").put("duration", 0);
        bubble.remove("action");
        AntiController.getInstance().show(new JSONObject().put("prompt", bubble));
        TestKit.idleUntil(() -> banners().size() == 1);
        assertEquals("Visitor mode: 60 minutes left.", ((TextView) banners().get(0)
                .findViewById(ResUtil.id("m4399_ope_id_banner_content"))).getText().toString());
        // After 7 seconds the banner is still there, since get(0) would fail otherwise; only its
        // close button removes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        View close = banners().get(0).findViewById(ResUtil.id("m4399_ope_id_banner_action_negative"));
        close.performClick();
        assertTrue(banners().isEmpty());
    }

    @Test
    public void improveInfoOpensTheRealNameDialogAndExitGameEndsTheGame() {
        // The default session is a visitor, so the popup shows; its primary button opens the
        // real-name dialog.
        PopupDialog popup = loggedIn(PopupDialog.class);
        click(popup, "m4399_ope_id_tv_anti_primary");
        shown(NameAuthDialog.class).cancel();

        registerMinor();
        // A new minor's rules dialog replaces the visitor popup.
        AddictionDialog dialog = loggedIn(AddictionDialog.class);
        assertFalse(popup.isShowing());
        // Exit game invalidates the session and finishes the game activity.
        click(dialog, "m4399_id_tv_negative");
        assertFalse(dialog.isShowing());
        assertFalse(DeviceEncoder.getInstance().getSession().isValid());
        assertTrue(game.isFinishing());
    }

    @Test
    public void switchAccountLogsInAnewAndTellsTheGame() {
        // The visitor dialog's negative button starts an OperateActivity, which is built from the
        // started intent so its login page runs.
        click(loggedIn(PopupDialog.class), "m4399_ope_id_tv_anti_secondary");
        VisitorDialog visitor = shown(VisitorDialog.class);
        click(visitor, "m4399_id_tv_negative");
        TestKit.idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Activity page = Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        String code = TestKit.stub("/stub/oauth-login", "name", "bob").optJSONObject("result").optString("code");
        WebView web = page.findViewById(ResUtil.id("m4399_id_webview"));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("oauth-switch.html"));
        // Feeding the callback URL with a login code to the WebView client completes the switch;
        // the listener then receives the new user.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://m.sdk-api.example/openapi/oauth-callback.html?code=" + code);
        TestKit.idleUntil(() -> switched.size() == 1);
        assertEquals("bob", switched.get(0).name);
        assertFalse(visitor.isShowing());
        // The new user's prompt follows, back in the game (and not late, in the next test).
        new Instrumentation().callActivityOnResume(game);
        shown(PopupDialog.class);
    }
}
