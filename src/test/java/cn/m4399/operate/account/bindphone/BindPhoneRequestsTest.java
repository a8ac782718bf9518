/*
 * Robolectric tests that drive the phone-binding dialog from BindPhoneRequests through its real
 * views, and the bind-state query. Each callback is recorded in the shared results list as
 * "code:message", so assertions check both the numeric code and the resource text. setUp reads a
 * session from TestKit.stub and installs it in DeviceEncoder, so every request carries that
 * session's state and uid. The open, fill, clickPositive and captcha helpers wait on the main
 * looper between steps, because the picture load and the requests finish asynchronously.
 */
package cn.m4399.operate.account.bindphone;

import static cn.m4399.operate.TestKit.idleUntil;
import static cn.m4399.operate.TestKit.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.AuthSession;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.TestKit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BindPhoneRequestsTest {
    /**
     * Eleven digits: the refused inputs below are this number cut to ten digits (wrong length) or
     * starting with 2 instead of 1 (wrong format).
     */
    private static final String PHONE = "13800138000";
    /**
     * Accumulates across calls within a test, so assertions index it by the order in which
     * callbacks arrived.
     */
    private final List<String> results = new ArrayList<>();
    private final AuthSession session = new AuthSession();
    private FragmentActivity game;

    @Before
    public void setUp() throws Exception {
        game = TestKit.startSdk();
        JSONObject user = stub("/stub/session");
        // Later stub reads are keyed by this state, so they return the codes issued for this
        // session.
        session.state = user.getString("state");
        session.userId = user.getString("uid");
        DeviceEncoder.getInstance().setSession(session);
    }

    @Test
    public void bindPhoneWithTheCodesSentAndReadItBackAsBound() throws Exception {
        Dialog dialog = open();
        String first = captcha();
        View image = view(dialog, "m4399_ope_id_img_verify_code");
        ((View) image.getParent()).performClick();
        idleUntil(() -> image.getVisibility() == View.VISIBLE);
        assertFalse(first.equals(captcha()));
        fill(dialog, "m4399_ope_id_edt_phone", PHONE);
        // Reads the code of the picture now shown, so the send request passes the picture check.
        fill(dialog, "m4399_ope_id_edt_verify_code", captcha());
        TextView send = view(dialog, "m4399_ope_id_bpb_msg_code");
        send.performClick();
        idleUntil(() -> !send.isEnabled());
        // The send button is disabled and counts down from 60 seconds after a successful send.
        assertEquals("60s", send.getText().toString());

        fill(dialog, "m4399_ope_id_edt_sms_code", stub("/stub/bindphone/sms", "state", session.state).getString("sms"));
        clickPositive(dialog);
        // Code 2 means bound successfully, and the session's phoneBound flag becomes 1.
        assertEquals("2:" + text("m4399_ope_bind_phone_success"), results.get(0));
        assertEquals(1, session.phoneBound);
        assertFalse(dialog.isShowing());

        results.clear();
        // The same session, queried again, now reports state 1, bound.
        new BindPhoneRequests().checkPhoneBindState((state, msg) -> results.add(state + ":" + msg));
        idleUntil(() -> !results.isEmpty());
        assertEquals("1:" + text("m4399_ope_bind_phone_state_set_bound"), results.get(0));
    }

    @Test
    public void checkStateAnswersUnboundAndNotLoggedInForAnUnknownState() {
        new BindPhoneRequests().checkPhoneBindState((state, msg) -> results.add(state + ":" + msg));
        idleUntil(() -> !results.isEmpty());
        // A fresh session reports state 2, unbound, and also sets phoneBound to 2.
        assertEquals("2:" + text("m4399_ope_bind_phone_state_set_unbind"), results.get(0));
        assertEquals(2, session.phoneBound);

        // With an unknown state the query answers 0, not logged in, instead of unbound.
        session.state = "expired";
        new BindPhoneRequests().checkPhoneBindState((state, msg) -> results.add(state + ":" + msg));
        idleUntil(() -> results.size() == 2);
        assertEquals("0:" + text("m4399_ope_no_login"), results.get(1));
    }

    @Test
    public void badInputIsRefusedAndCancelAndExpiredSessionEndTheBinding() throws Exception {
        Dialog dialog = open();
        TextView send = view(dialog, "m4399_ope_id_bpb_msg_code");
        // The confirm button starts disabled and only enables once the fields are filled.
        assertFalse(view(dialog, "m4399_id_tv_positive").isEnabled());
        // Each row gives a phone, a picture code and the toast expected; a blank " " code counts
        // as no code, and none of these reaches the server.
        for (String[] c : new String[][]{{"1380013800", "1234", "m4399_ope_bind_phone_wrong_length"},
                {"23800138000", "1234", "m4399_ope_bind_phone_wrong_format"}, {PHONE, " ", "m4399_ope_bind_phone_no_null_code"}}) {
            fill(dialog, "m4399_ope_id_edt_phone", c[0]);
            fill(dialog, "m4399_ope_id_edt_verify_code", c[1]);
            send.performClick();
            assertEquals(text(c[2]), ShadowToast.getTextOfLatestToast());
        }
        fill(dialog, "m4399_ope_id_edt_verify_code", "0000");
        send.performClick();
        // The server's own message is toasted; the send button stays enabled and no SMS code is
        // issued, so the stub answers an empty code.
        idleUntil(() -> "Wrong code in the picture".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(send.isEnabled());
        assertEquals("", stub("/stub/bindphone/sms", "state", session.state).getString("sms"));

        fill(dialog, "m4399_ope_id_edt_sms_code", "000000");
        clickPositive(dialog);
        // A wrong SMS code ends the binding with code -2 and the server's message, and the dialog
        // closes.
        assertEquals("-2:Wrong SMS code", results.get(0));
        assertFalse(dialog.isShowing());

        dialog = open();
        view(dialog, "m4399_id_tv_negative").performClick();
        // The negative button cancels with code -3.
        assertEquals("-3:" + text("m4399_ope_bind_phone_cancel_bind"), results.get(1));
        assertFalse(dialog.isShowing());

        dialog = open();
        fill(dialog, "m4399_ope_id_edt_phone", PHONE);
        fill(dialog, "m4399_ope_id_edt_verify_code", "1234");
        fill(dialog, "m4399_ope_id_edt_sms_code", "123456");
        // The session goes stale only after the fields are filled, so confirm is sent and the
        // server refuses it as not logged in (code 0).
        session.state = "expired";
        clickPositive(dialog);
        assertEquals("0:" + text("m4399_ope_error_unlogin"), results.get(2));
    }

    private Dialog open() {
        // Every dialog opened here reports into the same results list, which is why the later
        // steps read indexes 1 and 2.
        new BindPhoneRequests().showBindPhoneDialog(game, (code, msg) -> results.add(code + ":" + msg));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View image = view(dialog, "m4399_ope_id_img_verify_code");
        idleUntil(() -> image.getVisibility() == View.VISIBLE);
        return dialog;
    }

    private void clickPositive(Dialog dialog) {
        // Taking the size first makes the wait end on a new entry, not on one left by an earlier
        // step.
        int before = results.size();
        TextView positive = view(dialog, "m4399_id_tv_positive");
        assertTrue(positive.isEnabled());
        positive.performClick();
        idleUntil(() -> results.size() > before);
        // Runs the dismiss posted after the callback, so isShowing checks see the dialog closed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String captcha() {
        // optString gives an empty string when the stub has no captcha field.
        return stub("/stub/bindphone/captcha", "state", session.state).optString("captcha");
    }

    private static void fill(Dialog dialog, String id, String value) {
        ((TextView) view(dialog, id)).setText(value);
    }

    private static <T extends View> T view(Dialog dialog, String id) {
        // The return type is inferred at the call site, so asking for the wrong view type fails
        // there with ClassCastException.
        return dialog.findViewById(ResUtil.id(id));
    }

    private static String text(String name) {
        return ResUtil.getString(ResUtil.stringId(name));
    }
}
