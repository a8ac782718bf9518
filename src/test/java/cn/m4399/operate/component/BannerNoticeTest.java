/*
 * Tests BannerNotice, which attaches banner views as panels to the activity's window manager one
 * at a time and holds the rest in a queue. The tests advance the main looper by fixed times to
 * drive the slide-in, the once-a-second countdown on the close action, delayed showing and timed
 * dismissal. Visible banners are read back from the shadow window manager. The close count in
 * Prefs under closeCounterKey goes up on a close tap, not when a countdown runs out, and in the
 * case tested it does not go past MAX_CLOSE_COUNT.
 */
package cn.m4399.operate.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.TestKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BannerNoticeTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = TestKit.startSdk();
    }

    @After
    public void tearDown() {
        BannerNotice.newInstance().destroy(); // banners share static state: leave none shown or queued
    }

    /** The banners attached to the activity's window manager. */
    private List<View> shown() {
        // Every view the shadow window manager holds, minus the activity's own decor view, so what
        // remains is the banners.
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = new ArrayList<>(wm.getViews());
        views.remove(activity.getWindow().getDecorView());
        return views;
    }

    /**
     * A bare banner holding only the two action views that BannerNotice looks up by id: the
     * negative (close) action first, then the positive one.
     */
    private View banner() {
        LinearLayout view = new LinearLayout(activity);
        for (String id : new String[]{"m4399_ope_id_banner_action_negative", "m4399_ope_id_banner_action_positive"}) {
            TextView action = new TextView(activity);
            action.setId(ResUtil.id(id));
            view.addView(action);
        }
        return view;
    }

    private static TextView close(View banner) {
        return banner.findViewById(ResUtil.id("m4399_ope_id_banner_action_negative"));
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task due by then.
     */
    private static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void bannersQueueCountDownAndCountCloses() {
        final boolean[] clicked = new boolean[1];
        View first = banner(), second = banner(), third = banner();
        // The first banner shows at once. The second, shown while the first is up, waits in the
        // queue.
        BannerNotice.newInstance().setView(first).setPositiveAction(v -> clicked[0] = true)
                .setCountdown(null, 3000, true).show(true);
        BannerNotice.newInstance().setView(second).setCountdown("%d s", 2000, false).show(false);
        assertEquals(Collections.singletonList(first), shown());

        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) first.getLayoutParams();
        int margin = activity.getResources().getDimensionPixelOffset(ResUtil.dimenId("m4399_ope_bind_input_margin_left"));
        int width = activity.getResources().getDimensionPixelOffset(ResUtil.dimenId("m4399_ope_banner_width"));
        assertEquals(ResUtil.styleId("m4399AnimBanner"), lp.windowAnimations);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, lp.type);
        // The banner starts one banner width off the left edge (x = -width) at y = margin. One
        // second later it has slid to x = margin.
        assertEquals(-width, lp.x);
        assertEquals(margin, lp.y);
        // With a null format the close text reads "Close (n)", where n is the seconds left: 3 for
        // 3000 ms.
        assertEquals("Close (3)", close(first).getText().toString());

        wait(1000);
        assertEquals(margin, lp.x);
        assertEquals("Close (2)", close(first).getText().toString());
        first.findViewById(ResUtil.id("m4399_ope_id_banner_action_positive")).performClick();
        assertTrue(clicked[0]);
        // A close tap counts one close in Prefs and brings up the queued second banner.
        close(first).performClick();
        assertEquals(1, Prefs.getInt(BannerNotice.closeCounterKey, 0));
        assertEquals(Collections.singletonList(second), shown());

        // With the format "%d s" the close action reads 2 s, then 1 s, then plain Close at zero.
        // One second later the banner goes, and that timed dismissal leaves the close count at 1.
        assertEquals("2 s", close(second).getText().toString());
        wait(1000);
        assertEquals("1 s", close(second).getText().toString());
        wait(1000);
        assertEquals("Close", close(second).getText().toString());
        wait(1000);
        assertTrue(shown().isEmpty());
        assertEquals(1, Prefs.getInt(BannerNotice.closeCounterKey, 0));

        // Close tapped in the last second: the next banner shows, and the countdown's dismiss no other.
        Prefs.putInt(BannerNotice.closeCounterKey, BannerNotice.MAX_CLOSE_COUNT);
        View fourth = banner(), fifth = banner();
        BannerNotice.newInstance().setView(third).setCountdown(null, 2000, true).show(false);
        BannerNotice.newInstance().setView(fourth).show(false);
        BannerNotice.newInstance().setView(fifth).show(false);
        // After 2.5 s the third banner's 2000 ms countdown reads Close but the banner is still
        // shown, so the tap lands in its last second.
        wait(2500);
        assertEquals("Close", close(third).getText().toString());
        close(third).performClick();
        assertEquals(BannerNotice.MAX_CLOSE_COUNT, Prefs.getInt(BannerNotice.closeCounterKey, 0));
        wait(1000);
        // Only the fourth banner shows and the fifth is still queued: the countdown's own dismiss
        // did not move the queue on a second time.
        assertEquals(Collections.singletonList(fourth), shown());
    }

    @Test
    public void delayedBannersDismissAfterAndDestroy() {
        View first = banner(), delayed = banner(), later = banner(), queued = banner();
        // Set before show, dismissAfter(100) has not removed the first banner after a full second,
        // so the delayed banner stays queued behind it.
        BannerNotice notice = BannerNotice.newInstance().setView(first).dismissAfter(100).show(false);
        BannerNotice.newInstance().setView(delayed).showDelayed(500);
        wait(1000);
        assertEquals(Collections.singletonList(first), shown());

        // Called on the showing banner, dismissAfter(100) removes it 100 ms later. The delayed
        // banner then takes its place at x = 0.
        notice.dismissAfter(100);
        wait(100);
        assertEquals(Collections.singletonList(delayed), shown());
        assertEquals(0, ((WindowManager.LayoutParams) delayed.getLayoutParams()).x);
        // Five seconds later no banner is left.
        wait(5000);
        assertTrue(shown().isEmpty());

        BannerNotice current = BannerNotice.newInstance().setView(later).show(false);
        BannerNotice.newInstance().setView(queued).show(false);
        // destroy on the current banner leaves nothing shown; the queued banner does not take its
        // place.
        current.destroy();
        assertTrue(shown().isEmpty());
    }
}
