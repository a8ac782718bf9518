/*
 * Tests shared support UI. AbsActivity's builder starts OperateActivity hosting an HtmlFragment,
 * and Back either moves through the WebView history or finishes the host. AlWebView hands URLs
 * with a set prefix to an interceptor, and ConfirmDialog and ProgressDialog apply their options.
 * Each test gets a host activity from TestKit.startSdk. Intents are read back through
 * Robolectric's shadow and replayed with buildActivity to create the activity they start.
 */
package cn.m4399.operate.support.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ResUtil;
import cn.m4399.operate.TestKit;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SupportUiTest {
    private static final String PAGE = "https://m.sdk-api.example/page.html";

    @Test
    public void builderStartsOperateActivityHostingTheFragmentThatTakesBack() {
        FragmentActivity game = TestKit.startSdk();
        Bundle args = new Bundle();
        // The argument keys are passed as these literal strings.
        args.putString("HtmlFragment.KEY_ENTRY_URL", PAGE);
        args.putInt("AbsFragment.KEY_FRAGMENT_TITLE", ResUtil.stringId("m4399_ope_loading"));
        // The builder records the fragment class, the extras and one more argument in the intent,
        // then starts the activity from the game.
        AbsActivity.builder(game, OperateActivity.class).fragment(HtmlFragment.class).extras(args)
                .arg("extra", "x").start();

        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), started.getComponent().getClassName());
        // Replaying the intent creates the host, which adds the fragment under
        // android.R.id.content.
        OperateActivity host = Robolectric.buildActivity(OperateActivity.class, started).setup().get();
        HtmlFragment page = (HtmlFragment) host.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("x", page.getArguments().getString("extra"));
        // The fragment loads the entry URL from its arguments.
        assertEquals(PAGE, shadowOf(page.webView).getLastLoadedUrl());
        TextView title = (TextView) host.findViewById(ResUtil.id("m4399_id_tv_html_title"));
        assertEquals(ResUtil.getString(ResUtil.stringId("m4399_ope_loading")), title.getText().toString());

        ShadowWebView web = shadowOf(page.webView);
        web.setCanGoBack(true);
        host.onBackPressed();
        // Even with canGoBack true, Back on the entry page finishes the host without calling
        // goBack.
        assertTrue(host.isFinishing() && web.getGoBackInvocations() == 0);
        // The first host is finishing, so a fresh one is built from the same intent.
        host = Robolectric.buildActivity(OperateActivity.class, started).setup().get();
        page = (HtmlFragment) host.getSupportFragmentManager().findFragmentById(android.R.id.content);
        web = shadowOf(page.webView);
        // Once a second page is loaded, Back calls goBack once and keeps the host open.
        page.webView.loadUrl(PAGE + "?next");
        web.setCanGoBack(true);
        host.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(host.isFinishing());
        web.setCanGoBack(false);
        // With no history left, Back finishes the host.
        host.onBackPressed();
        assertTrue(host.isFinishing());
    }

    @Test
    public void webViewHandsPrefixedUrlsToTheirInterceptor() {
        FragmentActivity game = TestKit.startSdk();
        final List<String> intercepted = new ArrayList<>();
        final List<String> loaded = new ArrayList<>();
        AlWebView view = new AlWebView(game);
        // load takes the URL, a listener that gets each loaded URL and title, and an interceptor
        // matched by URL prefix.
        view.load(PAGE, (url, title) -> loaded.add(url), new UrlInterceptor() {
            public String prefix() {
                return "https://m.sdk-api.example/callback";
            }

            public void intercept(WebView v, String url) {
                intercepted.add(url);
            }
        });
        ShadowWebView web = shadowOf((WebView) view);
        // A URL that starts with the prefix is overridden, returning true, and handed to
        // intercept; others return false and load normally.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "https://m.sdk-api.example/callback?code=1"));
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(view, PAGE + "#next"));
        // onPageFinished reports the finished URL to the listener.
        web.getWebViewClient().onPageFinished(view, PAGE);
        assertEquals("https://m.sdk-api.example/callback?code=1", intercepted.get(0));
        // Only the prefixed URL reached the interceptor.
        assertEquals(1, intercepted.size());
        assertEquals(PAGE, loaded.get(0));
    }

    @Test
    public void dialogShowsTitleAndHandsItselfToThePositiveListener() {
        FragmentActivity game = TestKit.startSdk();
        final List<DialogInterface> clicked = new ArrayList<>();
        // A width of -1 is applied to the window unchanged; -1 is MATCH_PARENT in window layout
        // params.
        ConfirmDialog dialog = new ConfirmDialog(game, new AbsDialog.Options().title("Leave?").width(-1)
                .positive("OK", (d, which) -> clicked.add(d)), "The order is not paid");
        dialog.show();

        TextView title = (TextView) dialog.findViewById(ResUtil.id("m4399_id_tv_title"));
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Leave?", title.getText().toString());
        assertEquals("The order is not paid",
                ((TextView) dialog.findViewById(ResUtil.id("m4399_component_tv_message"))).getText().toString());
        // No negative button is set, so the dialog has no negative view.
        assertNull(dialog.findViewById(ResUtil.id("m4399_id_tv_negative")));
        assertEquals(-1, dialog.getWindow().getAttributes().width);

        dialog.findViewById(ResUtil.id("m4399_id_tv_positive")).performClick();
        // The positive listener gets the dialog itself as its DialogInterface.
        assertSame(dialog, clicked.get(0));
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        // The positive click does not dismiss, and Back is ignored unless the dialog is
        // cancelable.
        assertTrue(dialog.isShowing());

        ConfirmDialog cancelable = new ConfirmDialog(game, new AbsDialog.Options().cancelable(true)
                .width(ResUtil.dimenId("m4399_ope_banner_width")), "m");
        cancelable.show();
        assertEquals(game.getResources().getDimensionPixelSize(ResUtil.dimenId("m4399_ope_banner_width")),
                cancelable.getWindow().getAttributes().width);
        cancelable.onBackPressed();
        // A cancelable dialog closes on Back.
        assertFalse(cancelable.isShowing());

        // Built from a string resource id, the dialog shows that text and an image whose drawable
        // is set.
        ProgressDialog progress = new ProgressDialog(game, ResUtil.stringId("m4399_ope_loading"));
        progress.show();
        assertEquals(ResUtil.getString(ResUtil.stringId("m4399_ope_loading")),
                ((TextView) progress.findViewById(ResUtil.id("m4399_id_tv_progress_message"))).getText().toString());
        assertTrue(((ImageView) progress.findViewById(ResUtil.id("m4399_id_iv_progress"))).getDrawable() != null);
    }
}
