/*
 * Tests the help screen that Recharge.help opens in a CommonActivity. They check its entries, the
 * dial and copy actions, its call and confirm dialogs, and the history page behind the right nav
 * button. The history test first leaves one order behind by opening the bank-card web pay page. It
 * then expects exactly that order in the list and checks that the left nav button returns to the
 * help page.
 */
package cn.m4399.operate.recharge.ui.fragment.abs;

import static cn.m4399.operate.recharge.RechargeKit.text;
import static cn.m4399.operate.recharge.RechargeKit.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cn.m4399.operate.ResUtil;
import cn.m4399.operate.TestKit;
import cn.m4399.operate.deprecated.CommonActivity;
import cn.m4399.operate.recharge.Recharge;
import cn.m4399.operate.recharge.RechargeKit;
import cn.m4399.operate.recharge.ui.fragment.other.HelpFragment;
import cn.m4399.operate.recharge.ui.fragment.other.HistoryRecordFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RechargeHelpTest {

    @Test
    public void helpPageDialsCopiesAndOffersItsDialogs() {
        RechargeKit.login();
        Recharge.help(RechargeKit.game);
        CommonActivity a = RechargeKit.open(RechargeKit.game);
        ListView entries = view(a, "lv");
        // Six help entries; the last one, at index 5, is titled Youbi.
        assertEquals(6, entries.getAdapter().getCount());
        assertEquals("Youbi", text(entries.getAdapter().getView(5, null, entries), "title"));

        view(a, "client_phone").performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The phone entry only opens the dialer with ACTION_DIAL; the call dialog below places the
        // call.
        assertEquals("tel:4000000000,3", dial.getDataString());

        view(a, "rec_customer_qq").performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The QQ entry puts the number on the clipboard as the first item of the primary clip and
        // confirms with a toast.
        assertEquals("100000000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("QQ number copied", ShadowToast.getTextOfLatestToast());

        // the call dialog calls; the confirm dialog only closes
        HelpFragment help = (HelpFragment) a.getSupportFragmentManager().findFragmentById(ResUtil.id("frag_content"));
        help.showCallDialog("4000000000");
        Dialog call = ShadowDialog.getLatestDialog();
        // The right button of the call dialog starts ACTION_CALL for the number and dismisses the
        // dialog.
        call.findViewById(ResUtil.id("base_dialog_right_btn")).performClick();
        Intent calling = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, calling.getAction());
        assertEquals("tel:4000000000", calling.getDataString());
        assertFalse(call.isShowing());
        help.showConfirmDialog("Notice", "Paid orders arrive in minutes");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Paid orders arrive in minutes", text(confirm.getWindow().getDecorView(), "m4399_component_tv_message"));
        // The confirm dialog has no positive button; its negative button only closes it.
        assertNull(confirm.findViewById(ResUtil.id("m4399_id_tv_positive")));
        confirm.findViewById(ResUtil.id("m4399_id_tv_negative")).performClick();
        assertFalse(confirm.isShowing());
    }

    @Test
    public void historyShowsTheUsersOrdersAndBackReturnsToHelp() {
        RechargeKit.login();
        // an order of the user: the web pay page opened, then left without paying
        CommonActivity recharge = RechargeKit.start("6", "h-1");
        RechargeKit.choose(recharge, 3);
        view(recharge, "goto_pay").performClick();
        // Only the web dialog's appearance is awaited, with no result taken; the order already
        // exists for the history page.
        TestKit.idleUntil(() -> recharge.getSupportFragmentManager().findFragmentByTag("NormalPayWebDialog") != null);

        Recharge.help(RechargeKit.game);
        CommonActivity a = RechargeKit.open(RechargeKit.game);
        view(a, "m4399_rec_nav_right").performClick();
        TestKit.idleUntil(() -> a.getSupportFragmentManager().findFragmentById(ResUtil.id("frag_content")) instanceof HistoryRecordFragment);
        ListView orders = view(a, "lv");
        TestKit.idleUntil(() -> orders.getAdapter() != null);
        // Exactly one order for this user.
        assertEquals(1, orders.getAdapter().getCount());
        String row = orders.getAdapter().getItem(0).toString();
        // Only the end of the row is checked: subject, amount, channel name and state. The row's
        // leading fields are not fixed by the test.
        assertTrue(row, row.endsWith(" | Gems | 6 | Bank card | The order is submitted and waits for payment"));

        view(a, "m4399_rec_nav_left").performClick();
        TestKit.idleUntil(() -> a.getSupportFragmentManager().findFragmentById(ResUtil.id("frag_content")) instanceof HelpFragment);
        // The help page is back, and its phone entry is visible again.
        assertEquals(View.VISIBLE, view(a, "client_phone").getVisibility());
    }
}
