/*
 * Tests two dialogs of the recharge UI: CommonAlertDialog built through its Builder, and
 * DialogCommon filled from ContentParams. The tests check the shown texts, which views are hidden
 * for a given set of buttons, and the order and arguments of listener calls. The clicks field
 * records one tag per listener call. JUnit creates a new instance for each test method, so each
 * test starts with an empty list.
 */
package cn.m4399.operate.recharge.ui.fragment.concrete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ResUtil;
import cn.m4399.operate.TestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RechargeDialogsTest {
    private final List<String> clicks = new ArrayList<>();

    @Test
    public void commonAlertDialog() {
        Activity activity = TestKit.startSdk();
        // Two buttons plus an extra click listener on the title view, identified by its resource
        // id.
        CommonAlertDialog two = new CommonAlertDialog.Builder(activity).setTitle("Leave?").setLineSpacing(8f)
                .setNegativeButton("No", (d, which) -> clicks.add("no" + which))
                .setPositiveButton("Yes", (d, which) -> clicks.add("yes" + which))
                .setButtonClick(ResUtil.id("alert_title"), v -> clicks.add("extra")).create();
        two.show();
        assertEquals("Leave?", text(two, "alert_title"));
        assertEquals(8f, ((TextView) two.findViewById(ResUtil.id("alert_title"))).getLineSpacingExtra(), 0f);
        // Cancel calls its listener with which = 1 and dismisses the dialog.
        two.findViewById(ResUtil.id("alert_cancel")).performClick();
        assertFalse(two.isShowing());
        // The views still take clicks after dismissal, so the sure listener (which = 0) and the
        // title listener run too.
        two.findViewById(ResUtil.id("alert_sure")).performClick();
        two.findViewById(ResUtil.id("alert_title")).performClick();
        assertEquals(List.of("no1", "yes0", "extra"), clicks);
        // While loading, the spinner shows and cancel is disabled; hideLoading removes the spinner
        // again.
        two.showLoading();
        assertEquals(View.VISIBLE, two.findViewById(ResUtil.id("alert_loading")).getVisibility());
        assertTrue(!two.findViewById(ResUtil.id("alert_cancel")).isEnabled());
        two.hideLoading();
        assertEquals(View.GONE, two.findViewById(ResUtil.id("alert_loading")).getVisibility());

        // an empty text hides its button and the divider; the other gets the single look; keepOpen stays open
        CommonAlertDialog one = new CommonAlertDialog.Builder(activity).setKeepOpen(true)
                .setPositiveButton("OK", (d, which) -> clicks.add("ok")).create();
        one.show();
        assertEquals(View.GONE, one.findViewById(ResUtil.id("alert_cancel")).getVisibility());
        assertEquals(View.GONE, one.findViewById(ResUtil.id("center_line")).getVisibility());
        // The single remaining button gets the single-button background.
        assertEquals(ResUtil.drawableId("m4399_ope_dialog_button_bg_single"),
                shadowOf(one.findViewById(ResUtil.id("alert_sure")).getBackground()).getCreatedFromResId());
        one.findViewById(ResUtil.id("alert_sure")).performClick();
        // Index 3 follows no1, yes0 and extra from the first dialog.
        assertEquals("ok", clicks.get(3));
        // With keepOpen set, the positive click leaves the dialog showing.
        assertTrue(one.isShowing());
    }

    @Test
    public void dialogCommon() {
        Activity activity = TestKit.startSdk();
        DialogCommon.ContentParams params = new DialogCommon.ContentParams();
        params.title = "Notice";
        params.message = "Maintenance tonight";
        params.iconRes = ResUtil.drawableId("m4399_ope_img_default");
        params.buttons = new String[]{"Later", "Now"};
        DialogCommon two = new DialogCommon(activity);
        // The first runnable is bound to the right button and the second to the left, as the click
        // order below shows.
        two.show(params, () -> clicks.add("right"), () -> clicks.add("left"));
        two.show();
        assertEquals("Notice", text(two, "tv_dialog_title"));
        assertEquals("Maintenance tonight", text(two, "tv_dialog_msg"));
        assertEquals(View.VISIBLE, two.findViewById(ResUtil.id("iv_dialog_title_logo")).getVisibility());
        two.findViewById(ResUtil.id("btn_dialog_left")).performClick();
        two.findViewById(ResUtil.id("btn_dialog_right")).performClick();
        assertEquals(List.of("left", "right"), clicks);

        // one button goes to the side whose listener is set; none hides both
        params.iconRes = 0;
        params.buttons = new String[]{"OK"};
        DialogCommon one = new DialogCommon(activity);
        // With only one button text, the button goes to the right side, whose listener is set, and
        // the left one is hidden.
        one.setRightListener(() -> clicks.add("ok"));
        one.show(params);
        assertEquals(View.GONE, one.findViewById(ResUtil.id("iv_dialog_title_logo")).getVisibility());
        assertEquals(View.GONE, one.findViewById(ResUtil.id("btn_dialog_left")).getVisibility());
        assertEquals("OK", text(one, "btn_dialog_right"));
        // An empty button array hides both buttons.
        params.buttons = new String[0];
        DialogCommon none = new DialogCommon(activity);
        none.show(params);
        assertEquals(View.GONE, none.findViewById(ResUtil.id("btn_dialog_left")).getVisibility());
        assertEquals(View.GONE, none.findViewById(ResUtil.id("btn_dialog_right")).getVisibility());
    }

    /**
     * Same as RechargeKit.text, but for a Dialog instead of a View.
     */
    private static String text(android.app.Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(ResUtil.id(id))).getText().toString();
    }
}
