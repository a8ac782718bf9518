/*
 * End-to-end tests of paying through the recharge channels. Each test logs in, starts a recharge
 * with an amount and a mark, picks a channel row, drives that channel's page or web dialog, and
 * checks the PayResult. Server answers come from TestKit.stub calls made before the step that
 * reads them. The private helpers reach the pay dialog's WebView through Robolectric shadows. They
 * fake page starts and load errors by calling its WebViewClient directly, and they read the order
 * id from the last loaded URL.
 */
package cn.m4399.operate.recharge;

import static cn.m4399.operate.recharge.RechargeKit.choose;
import static cn.m4399.operate.recharge.RechargeKit.result;
import static cn.m4399.operate.recharge.RechargeKit.text;
import static cn.m4399.operate.recharge.RechargeKit.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import cn.m4399.operate.ResUtil;
import cn.m4399.operate.TestKit;
import cn.m4399.operate.deprecated.CommonActivity;
import cn.m4399.operate.recharge.model.PayResult;
import cn.m4399.operate.recharge.ui.fragment.concrete.CommonAlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class RechargePayTest {
    /**
     * The order id is appended to this prefix; starting a page at that URL makes the client ask
     * for the order's state and report it as the result.
     */
    private static final String DISPLAY = "https://m.sdk-api.example/openapiv2/recharge-display.html?ac=display&order=";

    @Test
    public void smsCaptchaPay() {
        RechargeKit.login();
        CommonActivity a = RechargeKit.start("6", "sms-1");
        // Row 2 opens the SMS captcha page, and the activity then reports state 2.
        choose(a, 2);
        assertEquals(2, a.getState());
        assertEquals("6", text(a.getWindow().getDecorView(), "sum"));
        EditText tel = view(a, "edt_tel");
        EditText captcha = view(a, "edt_captcha");
        View getCaptcha = view(a, "btn_get_captcha");
        View pay = view(a, "goto_pay");
        // Pay stays disabled until the captcha field has text.
        assertFalse(pay.isEnabled());

        // a code typed before any captcha was sent is refused
        captcha.setText("1");
        // One typed character is enough to enable pay, even though no captcha has been sent yet.
        assertTrue(pay.isEnabled());
        pay.performClick();
        assertEquals("Please get a captcha first", ShadowToast.getTextOfLatestToast());

        // a rejected number leaves the number and the button to try again
        tel.setText("23800138000");
        getCaptcha.performClick();
        // The stubbed server refuses this number, and the refusal arrives as a toast.
        TestKit.idleUntil(() -> "wrong phone number".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(tel.isEnabled() && getCaptcha.isEnabled());

        // the captcha button wants exactly 11 digits; a longer number is trimmed
        tel.setText("");
        // Ten digits keep the button disabled. Appending "01" gives the twelve digits
        // 138001380001, which are trimmed to 13800138000 with a toast.
        tel.append("1380013800");
        assertFalse(getCaptcha.isEnabled());
        tel.append("01");
        assertEquals("13800138000", tel.getText().toString());
        assertEquals("A phone number has 11 digits", ShadowToast.getTextOfLatestToast());
        assertTrue(getCaptcha.isEnabled());
        getCaptcha.performClick();
        // Once the captcha is sent, the phone field locks.
        TestKit.idleUntil(() -> !tel.isEnabled());
        assertEquals("captcha sent to 13800138000", ShadowToast.getTextOfLatestToast());
        // The stub yields the order and captcha tied to this phone, which the steps below use.
        JSONObject sms = TestKit.stub("/stub/recharge-sms", "phone", "13800138000");

        // a wrong captcha is cleared; the right one pays, and the order's state is the result
        captcha.setText("wrong");
        pay.performClick();
        // A rejected captcha empties the field, which is the sign that the refusal was handled.
        TestKit.idleUntil(() -> captcha.length() == 0);
        // The order is stubbed as paid before the right captcha is entered.
        TestKit.stub("/stub/recharge-pay", "order", sms.optString("order"));
        captcha.setText(sms.optString("captcha"));
        pay.performClick();
        PayResult paid = result();
        assertEquals(PayResult.CODE_SUCCESS, paid.getResultCode());
        assertEquals("Recharge succeeded", paid.getMessage());
        // A successful payment finishes the recharge activity.
        assertTrue(a.isFinishing());

        // the phone of that success is offered next time
        CommonActivity next = RechargeKit.start("6", "sms-2");
        choose(next, 2);
        // The phone from the last success is prefilled; it has 11 digits, so the captcha button is
        // enabled at once.
        assertEquals("13800138000", text(next.getWindow().getDecorView(), "edt_tel"));
        assertTrue(view(next, "btn_get_captcha").isEnabled());
    }

    @Test
    public void wechatPayEndsWithTheOrderState() {
        RechargeKit.login();
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // The WeChat package is installed and the weixin scheme made resolvable, so the device
        // appears to have the app.
        shadowOf(RechargeKit.game.getPackageManager()).installPackage(wechat);
        shadowOf(RechargeKit.game.getPackageManager())
                .addResolveInfoForIntent(new Intent().setData(Uri.parse("weixin://")), new ResolveInfo());

        // the display URL asks the order's state: paid
        String[] order = new String[1];
        PayResult paid = pay(1, "GlassPayWebDialog", "wx-1", page -> {
            // no coupon: the price alone; the channel converts a coupon (type 3) only when there is one
            assertEquals("60coins", text(page.getActivity().getWindow().getDecorView(), "product_name"));
            order[0] = orderOf(page);
            // The order is stubbed as paid before the display URL is started, so the state check
            // reads paid.
            TestKit.stub("/stub/recharge-pay", "order", order[0]);
            started(page, DISPLAY + order[0]);
        });
        assertEquals(PayResult.CODE_SUCCESS, paid.getResultCode());
        // A success carries the order id as its detail.
        assertEquals(order[0], paid.getDetail());

        // leaving asks it too: not paid, the order is submitted
        TestKit.stub("/stub/recharge-coupon", "uid", RechargeKit.uid(), "amount", "3");
        PayResult left = pay(1, "GlassPayWebDialog", "wx-2", page -> {
            assertEquals("60coins+30coins", text(page.getActivity().getWindow().getDecorView(), "product_name"));
            leave(page);
        });
        // a channel that takes the coupon off: 6 - 3 yuan
        TestKit.stub("/stub/recharge-balance", "uid", RechargeKit.uid(), "balance", "100.00");
        // A balance is stubbed for row 0, a channel that subtracts the coupon from the price: 6 −
        // 3 = 3 yuan, shown as 30coins against 60coins for 6.
        CommonActivity youbi = RechargeKit.start("6", "wx-3");
        choose(youbi, 0);
        assertEquals("30coins", text(youbi.getWindow().getDecorView(), "product_name"));
        // The left result was taken inside pay() earlier and is only asserted here.
        assertEquals(PayResult.CODE_SUBMITTED, left.getResultCode());
        assertEquals("The order is submitted and waits for payment", left.getMessage());
    }

    @Test
    public void plainPayPageShowsTheOrderAndPaysOnTheWeb() {
        RechargeKit.login();
        CommonActivity a = RechargeKit.start("6", "web-1");
        // Row 3 is the bank-card channel, which pays on a web page.
        choose(a, 3);
        View page = a.getWindow().getDecorView();
        assertEquals("Bank card", text(page, "m4399_rec_nav_left"));
        assertEquals("6", text(page, "sum"));
        assertEquals("yuan", text(page, "unit"));
        assertEquals("60coins", text(page, "product_name"));
        assertEquals(RechargeKit.user.optString("name"), text(page, "rec_account"));

        // Back goes to the channel list; the channel again to its page
        page.findViewById(ResUtil.id("m4399_rec_nav_left")).performClick();
        // Back rebuilds the channel list and fills it again, so the wait covers both the view and
        // its adapter.
        TestKit.idleUntil(() -> view(a, "channel_lv") != null && ((ListView) view(a, "channel_lv")).getAdapter() != null);
        // The activity reports state -1 while the channel list is shown.
        assertEquals(-1, a.getState());
        choose(a, 3);
        DialogFragment web = payPage(a, "NormalPayWebDialog");
        // The web dialog's WebView never loads mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(web).getSettings().getMixedContentMode());

        // the button enables itself again after a second; a second tap within 2500 ms is refused
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(view(a, "goto_pay").isEnabled());
        // This is the second tap within 2500 ms of the one that opened the web dialog, so it is
        // refused with a toast.
        view(a, "goto_pay").performClick();
        assertEquals("Too frequent, please wait a moment", ShadowToast.getTextOfLatestToast());

        // the display URL's answer (read with AsyncHttpClient) is the result: not paid yet
        String order = orderOf(web);
        started(web, DISPLAY + order);
        PayResult r = result();
        assertEquals(PayResult.CODE_SUBMITTED, r.getResultCode());
        assertEquals(order, r.getDetail());
    }

    @Test
    public void everyPathEndsInOneResult() {
        RechargeKit.login();
        // Starting this page URL ends the payment with the system-abnormal result.
        PayResult abnormal = pay(3, "NormalPayWebDialog", "r-1",
                page -> started(page, "https://m.sdk-api.example/pay_info_display.php"));
        assertEquals(PayResult.CODE_SYSTEM_ABNORMAL, abnormal.getResultCode());
        assertEquals("System error", abnormal.getMessage());
        PayResult loadError = pay(3, "NormalPayWebDialog", "r-1",
                page -> client(page).onReceivedError(web(page), -2, "no network", orderOf(page)));
        assertEquals(PayResult.CODE_PAY_FAILED_ONLINE, loadError.getResultCode());
        // The same mark r-1 is reused, because none of the three payments above was paid.
        PayResult left = pay(3, "NormalPayWebDialog", "r-1", RechargePayTest::leave);
        assertEquals(PayResult.CODE_SUBMITTED, left.getResultCode());
        assertEquals("You left the pay page", left.getMessage());

        // once the mark is paid, its order is refused and Back leaves at once, cancelled
        TestKit.stub("/stub/recharge-pay", "order", left.getDetail());
        CommonActivity again = RechargeKit.start("6", "r-1");
        choose(again, 3);
        view(again, "goto_pay").performClick();
        // assertSame works because MARK_REPEAT is a shared constant result, not a new instance.
        assertSame(PayResult.MARK_REPEAT, result());
        CommonActivity exit = RechargeKit.start("6", "r-1");
        exit.onBackPressed();
        // With a paid mark, Back on the channel list shows no leave confirmation and cancels at
        // once.
        assertFalse(ShadowDialog.getLatestDialog() instanceof CommonAlertDialog);
        assertTrue(exit.isFinishing());
        assertSame(PayResult.USER_CANCELED, result());
    }

    /** Starts a recharge, pays through the channel of the row, acts on its pay page; the result. */
    private static PayResult pay(int row, String dialogTag, String mark, Consumer<DialogFragment> action) {
        CommonActivity a = RechargeKit.start("6", mark);
        choose(a, row);
        action.accept(payPage(a, dialogTag));
        return result();
    }

    private static DialogFragment payPage(CommonActivity a, String dialogTag) {
        // The tap opens the web dialog for the channel; the fragment is added first and its dialog
        // shown later.
        view(a, "goto_pay").performClick();
        TestKit.idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag(dialogTag) != null);
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(dialogTag);
        // The fragment can exist before its dialog is created and shown, so waiting on the tag
        // alone is not enough.
        TestKit.idleUntil(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        return dialog;
    }

    private static WebView web(DialogFragment page) {
        return (WebView) page.getDialog().findViewById(ResUtil.id("pay_webview"));
    }

    private static void started(DialogFragment page, String url) {
        // Calls the client directly, as if the WebView had begun loading the URL; nothing is
        // fetched.
        client(page).onPageStarted(web(page), url, null);
    }

    /** Back on the pay page, confirmed. */
    private static void leave(DialogFragment page) {
        // Sends only a key-up Back event to the pay dialog; the confirmation dialog it opens is
        // then confirmed.
        page.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(ResUtil.id("m4399_id_tv_positive")).performClick();
    }

    private static String orderOf(DialogFragment page) {
        // Takes the order query parameter of the URL the WebView last loaded.
        return Uri.parse(shadowOf(web(page)).getLastLoadedUrl()).getQueryParameter("order");
    }

    private static WebViewClient client(DialogFragment page) {
        // The shadow returns the client that the dialog set on its WebView.
        return shadowOf(web(page)).getWebViewClient();
    }
}
