/*
 * Drives the real-name registration dialog under Robolectric. Each test starts the SDK, installs a
 * logged-in session with name checks turned on, and opens the dialog by requesting labels through
 * NameAuthCallback, which leaves the shown dialog in the shared AntiDialogController. The tests
 * then cover the labels and when Submit is enabled, the input filters for typing and paste, a
 * refused submit followed by an accepted one that sets the session's authResult, and the
 * foreign-user web page, whose JavaScript object reports the device and finishes the page. Server
 * answers come from TestKit.stub, so the session fields and the expected texts follow what those
 * stubs return.
 */
package cn.m4399.operate.addiction.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.AuthSession;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.TestKit;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.realname.auth.AuthInfo;
import cn.m4399.operate.realname.auth.AuthLabelApi;
import cn.m4399.operate.realname.auth.NameAuthDialog;

/** Issue 6: the real-name dialog, its input rules, the submit and the foreign-user page. */
@RunWith(RobolectricTestRunner.class)
public class RealNameTest {
    /**
     * An ID number that the stubbed verification accepts. The submit test and the foreign-page
     * test both expect the result "adult" for it, and the tip offers it as the demo ID to copy.
     */
    static final String ADULT_ID = "11010519491231002X";
    private FragmentActivity activity;
    /**
     * A new controller is built for each test around the AntiController singleton. openDialog
     * reads the dialog back from this controller's nameAuthDialog field.
     */
    private AntiDialogController controller;

    /** A logged-in user of the stand-in, with name checks on; returns the session. */
    static AuthSession login() {
        // Copies state, uid, token and name from the stubbed session answer. nameAuthEnabled is
        // forced on so that requestLabels goes ahead. setSession makes this the session that
        // getSession returns in the tests below.
        JSONObject s = TestKit.stub("/stub/session");
        AuthSession session = new AuthSession();
        session.state = s.optString("state");
        session.userId = s.optString("uid");
        session.token = s.optString("token");
        session.name = s.optString("name");
        session.nameAuthEnabled = true;
        DeviceEncoder.getInstance().setSession(session);
        return session;
    }

    @Before
    public void setUp() {
        activity = TestKit.startSdk();
        login();
        controller = new AntiDialogController(AntiController.getInstance());
    }

    /** The path of an IMPROVE_INFO button: labels from the stand-in, then the dialog. */
    private NameAuthDialog openDialog() {
        // Requests the labels and hands the answer to NameAuthCallback, which builds the dialog
        // and stores it on the controller. The dialog appears asynchronously, so the next line
        // waits until the field is set and the dialog is showing.
        AuthLabelApi.requestLabels(new NameAuthCallback(controller));
        TestKit.idleUntil(() -> controller.nameAuthDialog != null && controller.nameAuthDialog.isShowing());
        return controller.nameAuthDialog;
    }

    /**
     * Unchecked cast to the view type the caller asks for. Because of erasure, a wrong type fails
     * with ClassCastException at the caller's assignment, not inside this method.
     */
    private <T extends TextView> T view(NameAuthDialog dialog, String id) {
        return (T) dialog.findViewById(ResUtil.id(id));
    }

    @Test
    public void labelsShowTheDialog() {
        NameAuthDialog dialog = openDialog();
        assertEquals("Real-name registration", this.<TextView>view(dialog, "m4399_ope_id_atv_title").getText().toString());
        assertTrue(view(dialog, "m4399_ope_id_atv_content").getText().toString().startsWith("By law"));
        // The expected label ends with two U+3000 ideographic spaces, so a trimmed label would
        // fail this check.
        assertEquals("Name\u3000\u3000", view(dialog, "m4399_ope_id_tv_name").getText().toString());
        assertEquals("No mainland ID card?", view(dialog, "m4399_ope_id_tv_foreign").getText().toString());

        // The positive button waits for both fields.
        TextView submit = view(dialog, "m4399_id_tv_positive");
        assertEquals("Submit", submit.getText().toString());
        // Submit stays disabled until both fields hold text. Filling in the name alone leaves it
        // disabled.
        assertFalse(submit.isEnabled());
        view(dialog, "m4399_ope_id_edt_name").setText("Li Lei");
        assertFalse(submit.isEnabled());
        view(dialog, "m4399_ope_id_edt_id").setText(ADULT_ID);
        assertTrue(submit.isEnabled());

        // The demo ID in the tip copies itself.
        TextView tip = view(dialog, "m4399_ope_id_tv_tip");
        // The tip holds exactly two clickable spans. As the clipboard checks below show, index 1
        // copies the demo ID and index 0 copies the demo name.
        ClickableSpan[] spans = ((Spanned) tip.getText()).getSpans(0, tip.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        spans[1].onClick(tip);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(ADULT_ID, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        // So does the demo name, which the name field takes.
        spans[0].onClick(tip);
        EditText name = view(dialog, "m4399_ope_id_edt_name");
        name.setText(""); // before the field had the focus
        // The paste sends the copied demo name through the name field's filter, which lets it in
        // whole.
        name.onTextContextMenuItem(android.R.id.paste);
        assertEquals("ZhangSan", name.getText().toString());

        // The negative button and Back cancel; the close broadcast of a second dialog closes it.
        view(dialog, "m4399_id_tv_negative").performClick();
        // The negative button closes the first dialog. Each check after this one works on a newly
        // opened dialog.
        assertFalse(dialog.isShowing());
        // A key-up Back event on its own, with no key-down before it, is enough to close the
        // reopened dialog.
        openDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(controller.nameAuthDialog.isShowing());
        openDialog();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("close.secondary.dialog"));
        // A local broadcast with action close.secondary.dialog closes the third dialog. Delivery
        // may come later, hence the wait.
        TestKit.idleUntil(() -> !controller.nameAuthDialog.isShowing());
    }

    @Test
    public void nameChecksOffAnswersFailureWithoutRequest() {
        // With the flag off on the stored session, requestLabels answers at once: the failure is
        // already in the list right after the call, and a toast explains it.
        DeviceEncoder.getInstance().getSession().nameAuthEnabled = false;
        List<ApiResult<AuthInfo>> results = new ArrayList<>();
        AuthLabelApi.requestLabels(results::add);
        assertFalse(results.get(0).isSuccess());
        assertEquals("Real-name registration is not open for this game", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inputRulesForTypingAndPaste() {
        NameAuthDialog dialog = openDialog();
        EditText name = view(dialog, "m4399_ope_id_edt_name");
        EditText id = view(dialog, "m4399_ope_id_edt_id");
        // Text committed through an InputConnection passes the fields' filters. commitText returns
        // false when a filter rejects the text, and a toast names the rule that was broken.
        InputConnection nameIme = name.onCreateInputConnection(new EditorInfo());
        InputConnection idIme = id.onCreateInputConnection(new EditorInfo());

        assertTrue(nameIme.commitText("Li", 1));
        assertFalse(nameIme.commitText("1", 1));
        assertEquals("A name holds only letters, Chinese characters and the marks | and '", ShadowToast.getTextOfLatestToast());
        assertTrue(nameIme.commitText("\u738b".repeat(14), 1)); // a wide character counts 2: 2 + 28 = 30
        // The name is at its limit of 30 units, so even one narrow letter is refused.
        assertFalse(nameIme.commitText("a", 1));
        assertEquals("The name is too long", ShadowToast.getTextOfLatestToast());
        // 2 letters plus 14 wide characters make 16 chars, even though they count as 30 toward the
        // limit.
        assertEquals(16, name.length());

        // 17 digits followed by X fill all 18 places with X last, so any further character is
        // refused.
        assertTrue(idIme.commitText("11010519491231002", 1));
        assertTrue(idIme.commitText("X", 1));
        assertFalse(idIme.commitText("1", 1));
        assertEquals("An ID number holds 18 digits; only the last may be X", ShadowToast.getTextOfLatestToast());
        id.setText("1101"); // the cursor stands at 0: an X there is not the last
        assertFalse(idIme.commitText("X", 1));
        id.setSelection(4); // nor is an X after four digits
        assertFalse(idIme.commitText("X", 1));

        // A paste is checked like typing.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A paste with a forbidden character is rejected whole rather than stripped. The field
        // stays empty, although onTextContextMenuItem reports the paste as handled.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "Lee7"));
        name.setText("");
        assertTrue(name.onTextContextMenuItem(android.R.id.paste));
        assertEquals("", name.getText().toString());
        // The ID field behaves the same way: letters and a space reject the whole paste, while a
        // string of digits only is kept.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "ID 110"));
        id.setText("");
        id.onTextContextMenuItem(android.R.id.paste);
        assertEquals("", id.getText().toString());
        clipboard.setPrimaryClip(ClipData.newPlainText("", "110105"));
        id.onTextContextMenuItem(android.R.id.paste);
        assertEquals("110105", id.getText().toString());
    }

    @Test
    public void submitRefusedThenAccepted() {
        NameAuthDialog dialog = openDialog();
        TextView submit = view(dialog, "m4399_id_tv_positive");
        view(dialog, "m4399_ope_id_edt_name").setText("Li Lei");
        view(dialog, "m4399_ope_id_edt_id").setText("110105194912310021"); // wrong check digit
        // The refusal leaves the dialog open and authResult null, so the same dialog can be
        // submitted again.
        submit.performClick();
        TestKit.idleUntil(() -> "The ID number is not valid".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertNull(DeviceEncoder.getInstance().getSession().authResult);

        view(dialog, "m4399_ope_id_edt_id").setText(ADULT_ID);
        // The accepted ID closes the dialog, shows the Registered toast and records "adult" as the
        // session's authResult.
        submit.performClick();
        TestKit.idleUntil(() -> !dialog.isShowing());
        assertEquals("Registered", ShadowToast.getTextOfLatestToast());
        assertEquals("adult", DeviceEncoder.getInstance().getSession().authResult);
    }

    @Test
    public void foreignUserPage() throws Exception {
        // Read before the dialog opens so that the expected URL can be built from this session's
        // uid and token.
        AuthSession session = DeviceEncoder.getInstance().getSession();
        NameAuthDialog dialog = openDialog();
        view(dialog, "m4399_ope_id_tv_foreign").performClick();
        // Tapping the foreign-user link starts an activity. Its arguments bundle carries the entry
        // URL, with uid, token and app_key appended as query parameters.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Bundle args = intent.getBundleExtra("AbsActivity.KEY_ARGUMENTS");
        assertEquals("https://m.sdkapi.example/openapiv2/foreign-auth.html?uid=" + session.userId + "&token="
                + session.token + "&app_key=test-app-key", args.getString("HtmlFragment.KEY_ENTRY_URL"));

        // The page's "android" object: device(); finishActivity() before the user registered tells onCancel.
        Activity page = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        WebView webView = (WebView) page.findViewById(ResUtil.id("m4399_id_webview"));
        // The JavaScript interface registered under the name "android". Its class is not known
        // here, so its methods are found and called by reflection, and setAccessible lets those
        // calls through even when the class is not public.
        Object js = shadowOf(webView).getJavascriptInterface("android");
        Method device = js.getClass().getMethod("device");
        Method finish = js.getClass().getMethod("finishActivity", String.class);
        device.setAccessible(true);
        finish.setAccessible(true);
        // device() returns the same string as DeviceEncoder.encode().
        assertEquals(DeviceEncoder.getInstance().encode(), device.invoke(js));
        List<String> told = new ArrayList<>();
        OperateCenter.NameAuthSuccessListener listener = new OperateCenter.NameAuthSuccessListener() {
            public void onAuthSuccess(String authResult) { told.add(authResult); }

            public void onCancel() { told.add("cancel"); }
        };
        DeviceEncoder.getInstance().setNameAuthListener(listener);
        // Called with an empty argument before any registration is stubbed, finishActivity
        // finishes the page and reports onCancel exactly once.
        finish.invoke(js, "");
        assertTrue(page.isFinishing());
        TestKit.idleUntil(() -> told.size() == 1);
        assertEquals("cancel", told.get(0));

        // Registered on the page: the listener hears the result, once; without a listener the dialog closes.
        TestKit.stub("/openapiv2/realname-verify.html", "state", session.state, "realname", "Li Lei", "idcard", ADULT_ID);
        DeviceEncoder.getInstance().setNameAuthListener(listener);
        finish.invoke(js, "");
        TestKit.idleUntil(() -> told.size() == 2);
        assertEquals("adult", told.get(1));
        // After it delivers "adult", the listener is removed from DeviceEncoder. So the next
        // finishActivity reaches no listener; it closes the dialog instead, and told stays at two
        // entries.
        assertNull(DeviceEncoder.getInstance().getNameAuthListener());
        finish.invoke(js, "");
        TestKit.idleUntil(() -> !dialog.isShowing());
        assertEquals(2, told.size());
    }
}
