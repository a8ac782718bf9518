/*
 * Robolectric tests that run CaptchaVerifier.verify for four check types (slider "block", tap
 * "click", web "sm" and picture-code "sms") and record every ApiResult it reports. The verify
 * helper builds a VerifyInfo from JSON, passing the same extra string as both ab_id and phone, and
 * idles the main looper so the dialog exists before it is read back. Tests learn each check's
 * right answer from TestKit.stub("/stub/verify/last", ...), then act on the views as a user would.
 * passed and assertCancelled check the first recorded result, so a test that checks twice clears
 * the list in between. find searches the view tree by class, since many of these views are reached
 * without resource ids.
 */
package cn.m4399.operate.account.verify;

import static cn.m4399.operate.TestKit.idleUntil;
import static cn.m4399.operate.TestKit.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.TestKit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CaptchaVerifierTest {
    /**
     * Base URL of the check pages; missing.html is used to make the page load fail.
     */
    private static final String API = "https://m.api.example/captcha/";
    private final List<ApiResult<VerifyResult>> results = new ArrayList<>();
    private FragmentActivity game;

    @Before
    public void setUp() {
        game = TestKit.startSdk();
    }

    @Test
    public void slideCheckPassesWithThePieceInPlace() throws Exception {
        // The extra is empty because the block check uses neither ab_id nor phone.
        Dialog dialog = verify("block", API + "jigsaw.html", "");
        SeekBar slider = find(dialog.getWindow().getDecorView(), SeekBar.class);
        // The slider is enabled only once the picture has loaded.
        idleUntil(slider::isEnabled);
        Locale.setDefault(new Locale("ar", "EG")); // a device that writes Arabic digits
        try {
            // An offset of 2 from the stored piece position is expected to pass, while the 40 used
            // in the failure test is not; the finally restores the US locale even if the slide
            // throws, so later tests keep ASCII digits.
            slide(slider, stub("/stub/verify/last", "kind", "jigsaw").getInt("x") + 2);
        } finally {
            Locale.setDefault(Locale.US);
        }
        JSONObject captcha = passed(dialog);
        // Block results report type "0" in the captcha JSON.
        assertEquals("0", captcha.getString("type"));
        assertFalse(captcha.getString("v_token").isEmpty());
    }

    @Test
    public void clickCheckPassesWithTheNamedSquaresTapped() throws Exception {
        Dialog dialog = verify("click", API + "click.html", "");
        ClickVerifyLayout layout = find(dialog.getWindow().getDecorView(), ClickVerifyLayout.class);
        Button confirm = find(layout, Button.class);
        idleUntil(confirm::isEnabled);
        // The prompt names three targets in order, matching the three points read below.
        assertTrue(find(layout, TextView.class).getText().toString().matches("Tap in order: \\w+, \\w+, \\w+"));
        // Points come in the captcha's 544x306 coordinates and are tapped in the stored order.
        JSONArray points = stub("/stub/verify/last", "kind", "click").getJSONArray("points");
        for (int i = 0; i < points.length(); i++) {
            tap(layout, points.getJSONArray(i).getInt(0), points.getJSONArray(i).getInt(1));
        }
        confirm.performClick();
        assertFalse(passed(dialog).getString("v_token").isEmpty());
    }

    @Test
    public void webCheckAnswersItsRidAndClosingCancels() throws Exception {
        // The extra "ab7" becomes ab_id, and is expected back in the result.
        Dialog dialog = verify("sm", API + "sm.html", "ab7");
        View web = dialog.findViewById(ResUtil.id("m4399_id_webview"));
        assertEquals(API + "sm.html", shadowOf((android.webkit.WebView) web).getLastLoadedUrl());
        // The web check answers through the JavaScript object the dialog registers as
        // "SmJsInterface"; invoking its onSuccess with the JSON a passing page would send stands
        // in for the page.
        Object bridge = shadowOf((android.webkit.WebView) web).getJavascriptInterface("SmJsInterface");
        String rid = stub("/stub/verify/sm-pass").getString("rid");
        java.lang.reflect.Method onSuccess = bridge.getClass().getMethod("onSuccess", String.class);
        onSuccess.setAccessible(true);
        onSuccess.invoke(bridge, "{\"pass\":true,\"rid\":\"" + rid + "\"}");
        JSONObject captcha = passed(dialog);
        assertEquals(rid, captcha.getString("rid"));
        assertEquals("ab7", captcha.getString("ab_id"));

        results.clear();
        // Back on a fresh web dialog ends the check as cancelled.
        verify("sm", API + "sm.html", "ab8").onBackPressed();
        assertCancelled();
    }

    @Test
    public void smsCheckPassesWithThePictureCodeAndRefusesEmptyAndWrongOnes() throws Exception {
        // The sms check needs no URL; the extra is the phone number, expected back in the result.
        Dialog dialog = verify("sms", "", "13800138000");
        View picture = dialog.findViewById(ResUtil.id("m4399_ope_sms_verify_pic_view"));
        TextView code = dialog.findViewById(ResUtil.id("m4399_ope_sms_verify_dialog_editor"));
        View confirm = dialog.findViewById(ResUtil.id("m4399_ope_sms_verify_dialog_confirm_btn"));
        idleUntil(() -> picture.getVisibility() == View.VISIBLE);
        confirm.performClick();
        // refused at once, before any request
        assertEquals(View.VISIBLE, dialog.findViewById(ResUtil.id("m4399_ope_sms_verify_err_text")).getVisibility());
        idleUntil(() -> picture.getVisibility() == View.VISIBLE);
        // a wrong code uses up the picture: the server's notice, then a new picture
        code.setText("0");
        confirm.performClick();
        // Both conditions must hold: the server's wrong-code toast, and the new picture that the
        // spent code brings.
        idleUntil(() -> "Wrong code".equals(ShadowToast.getTextOfLatestToast()) && picture.getVisibility() == View.VISIBLE);
        // Neither refusal ends the check, so nothing is reported yet.
        assertTrue(results.isEmpty());

        code.setText(stub("/stub/verify/last", "kind", "sms").getString("answer"));
        confirm.performClick();
        idleUntil(() -> !results.isEmpty());
        assertTrue(results.get(0).isSuccess());
        assertEquals("13800138000", new JSONObject(results.get(0).getData().getCaptcha()).getString("phone"));
        // Idling after the result shows the dialog closed and no second callback arriving.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, results.size());
    }

    @Test
    public void wrongAnswersShowTheFailureAndReload() throws Exception {
        Dialog dialog = verify("block", API + "jigsaw.html", "");
        SeekBar slider = find(dialog.getWindow().getDecorView(), SeekBar.class);
        idleUntil(slider::isEnabled);
        JSONObject block = stub("/stub/verify/last", "kind", "jigsaw");
        // Moves the slider 40 away from the piece, subtracting only when x is above 110 so the
        // position stays above 70; for x = 150 it slides to 110, for x = 50 to 90.
        slide(slider, block.getInt("x") > 110 ? block.getInt("x") - 40 : block.getInt("x") + 40);
        TextView notice = find(find(dialog.getWindow().getDecorView(), BlockVerifyLayout.class), TextView.class);
        idleUntil(() -> notice.getText().toString().equals(string("m4399_ope_verify_failure")));
        // A wrong answer loads a new picture, so captchaId changes.
        reloadedAfterDelay("jigsaw", block, slider::isEnabled);

        // A network failure is no wrong answer: the network toast, and the same picture stays.
        block = stub("/stub/verify/last", "kind", "jigsaw");
        ProxySelector direct = ProxySelector.getDefault();
        // An unresolvable proxy makes the request fail at the network level; the default selector
        // is restored in the finally so later requests work.
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress.createUnresolved("proxy.invalid", 1)));
        try {
            slide(slider, block.getInt("x"));
            idleUntil(() -> string("m4399_ope_verify_network_err_text").equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            ProxySelector.setDefault(direct);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // After a network failure the captchaId is unchanged, so the same picture is kept.
        assertEquals(block.getString("captchaId"), stub("/stub/verify/last", "kind", "jigsaw").getString("captchaId"));

        dialog = verify("click", API + "click.html", "");
        ClickVerifyLayout layout = find(dialog.getWindow().getDecorView(), ClickVerifyLayout.class);
        Button confirm = find(layout, Button.class);
        idleUntil(confirm::isEnabled);
        JSONObject click = stub("/stub/verify/last", "kind", "click");
        // A single tap at (1, 1) is a wrong answer for the click check.
        tap(layout, 1, 1);
        confirm.performClick();
        idleUntil(() -> find(layout, TextView.class).getText().toString().equals(string("m4399_ope_verify_failure")));
        reloadedAfterDelay("click", click, confirm::isEnabled);
        // None of the wrong answers or failures report a result, because the check stays open.
        assertTrue(results.isEmpty());
    }

    @Test
    public void loadErrorWrongPhoneAndClosingEndTheCheck() {
        // A page that fails to load shows the loading-failure text in the block layout, and the
        // dialog remains until it is closed.
        Dialog dialog = verify("block", API + "missing.html", "");
        TextView notice = find(find(dialog.getWindow().getDecorView(), BlockVerifyLayout.class), TextView.class);
        idleUntil(() -> notice.getText().toString().equals(string("m4399_ope_verify_loading_fail_text")));
        dialog.onBackPressed();
        assertCancelled();

        results.clear();
        // A number starting with 2 is refused as a wrong phone: a toast, the dialog closes, and
        // the check reports cancelled.
        dialog = verify("sms", "", "23800138000");
        View picture = dialog.findViewById(ResUtil.id("m4399_ope_sms_verify_pic_view"));
        idleUntil(() -> picture.getVisibility() == View.VISIBLE);
        ((TextView) dialog.findViewById(ResUtil.id("m4399_ope_sms_verify_dialog_editor"))).setText("1234");
        dialog.findViewById(ResUtil.id("m4399_ope_sms_verify_dialog_confirm_btn")).performClick();
        idleUntil(() -> !results.isEmpty());
        assertEquals(string("m4399_ope_verify_sms_phone_number_err_text"), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertCancelled();
    }

    private Dialog verify(String type, String url, String extra) {
        try {
            // JSONObject.put and verify throw checked exceptions; they are wrapped in
            // AssertionError so callers need not declare them.
            new CaptchaVerifier().verify(game, VerifyInfo.parse(new JSONObject().put("type", type).put("url", url)
                    .put("ab_id", extra).put("phone", extra)), "10001", results::add);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Runs the posted dialog show, so getLatestDialog returns this check's dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private JSONObject passed(Dialog dialog) throws Exception {
        // A pass must be reported as success and close the dialog; its captcha string is parsed as
        // JSON for the per-type fields.
        idleUntil(() -> !results.isEmpty());
        assertTrue(results.get(0).isSuccess());
        assertFalse(dialog.isShowing());
        return new JSONObject(results.get(0).getData().getCaptcha());
    }

    private void assertCancelled() {
        idleUntil(() -> !results.isEmpty());
        // Cancellation uses BaseVerifyDialog.CODE_CANCELLED with the cancelled text, whether from
        // back, load failure or a refused phone.
        assertEquals(BaseVerifyDialog.CODE_CANCELLED, results.get(0).getCode());
        assertEquals(string("m4399_ope_verify_cancelled"), results.get(0).getMessage());
    }

    private static void reloadedAfterDelay(String kind, JSONObject before, java.util.function.BooleanSupplier ready)
            throws Exception {
        // Lets 800 ms of main-looper time pass after the failure, waits for the check to become
        // ready again, then requires a new captchaId.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        idleUntil(ready);
        assertFalse(before.getString("captchaId").equals(stub("/stub/verify/last", "kind", kind).getString("captchaId")));
    }

    private static void slide(SeekBar slider, int position) {
        // setProgress alone only moves the thumb; calling the listener's onStopTrackingTouch plays
        // the release that submits the position.
        slider.setProgress(position);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
    }

    /** Taps the image at a point of the 544x306 captcha. */
    private static void tap(ClickVerifyLayout layout, int x, int y) {
        ImageView image = find(layout, ImageView.class);
        long now = SystemClock.uptimeMillis();
        // Scales from captcha coordinates to the view's size, so with a 1088-pixel-wide image x =
        // 100 becomes 200; only ACTION_DOWN is sent.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                x * image.getWidth() / 544f, y * image.getHeight() / 306f, 0));
    }

    private static String string(String name) {
        return ResUtil.getString(ResUtil.stringId(name));
    }

    /**
     * Depth-first and pre-order: the root itself is checked first, then children in index order;
     * returns the first match, or null if none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
