/*
 * Checks the recharge channel list for an amount of 6 with a stubbed coupon of 2. The balance row
 * first asks to be refreshed; after a stubbed balance and a tap, the list is rebuilt with the
 * balance and an icon. The remaining rows show their labels, unusable rows ignore taps, and Back
 * raises a dialog whose cancel button finishes the activity with the user-cancelled result.
 */
package cn.m4399.operate.recharge;

import static cn.m4399.operate.recharge.RechargeKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.m4399.operate.ResUtil;
import cn.m4399.operate.TestKit;
import cn.m4399.operate.deprecated.CommonActivity;
import cn.m4399.operate.recharge.model.PayResult;
import cn.m4399.operate.recharge.ui.fragment.concrete.CommonAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RechargeChannelsTest {

    @Test
    public void channelListShowsBalanceAndLabelsAndBackAsksBeforeLeaving() {
        RechargeKit.login();
        TestKit.stub("/stub/recharge-coupon", "uid", RechargeKit.uid(), "amount", "2");
        CommonActivity a = RechargeKit.start("6", "list-1");
        // Opening the list first shows a progress dialog.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        ListView list = RechargeKit.view(a, "channel_lv");

        // no balance yet: the refresh prompt, and tapping the Youbi row asks again
        assertEquals("Balance unavailable, tap to refresh", text(row(list, 0), "item_remaind_money"));
        TestKit.stub("/stub/recharge-balance", "uid", RechargeKit.uid(), "balance", "100.00");
        // Reloading the balance replaces the adapter, so the test waits for a different adapter
        // rather than for a changed row.
        ListAdapter before = list.getAdapter();
        list.performItemClick(null, 0, 0);
        TestKit.idleUntil(() -> list.getAdapter() != before);
        assertEquals("Balance: 100 Youbi available", text(row(list, 0), "item_remaind_money"));
        View youbi = row(list, 0);
        // The balance row has no label, and its icon loads asynchronously until it becomes a
        // BitmapDrawable.
        assertEquals(View.GONE, youbi.findViewById(ResUtil.id("item_label")).getVisibility());
        ImageView icon = youbi.findViewById(ResUtil.id("item_image"));
        TestKit.idleUntil(() -> icon.getDrawable() instanceof BitmapDrawable);

        // labels: coupon converted, own label, no coupon, maintained, amount (6 - coupon 2) not supported
        assertEquals("Coupon converted", text(row(list, 1), "item_label"));
        assertEquals("Unicom only", text(row(list, 2), "item_label"));
        assertEquals("No coupon", text(row(list, 3), "item_label"));
        assertEquals("Maintenance", text(row(list, 4), "item_label"));
        assertEquals("Amount not supported", text(row(list, 5), "item_label"));

        // unusable rows do nothing
        list.performItemClick(null, 4, 0);
        list.performItemClick(null, 5, 0);
        assertFalse(a.isFinishing());
        // After the taps on rows 4 and 5, the activity stays open and its state stays -1.
        assertEquals(-1, a.getState());

        // Back asks before leaving the unpaid order; Close ends the recharge as cancelled
        a.onBackPressed();
        CommonAlertDialog dialog = (CommonAlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's confirm button reads "Pay". Its cancel button ends the recharge.
        assertEquals("Pay", text(dialog.getWindow().getDecorView(), "alert_sure_tv"));
        dialog.findViewById(ResUtil.id("alert_cancel")).performClick();
        assertTrue(a.isFinishing());
        assertEquals(PayResult.CODE_USER_CANCELED, RechargeKit.result().getResultCode());
    }

    private static View row(ListView list, int position) {
        // Builds a new row view from the current adapter on each call, so it reflects the adapter
        // after any reload.
        return list.getAdapter().getView(position, null, list);
    }
}
