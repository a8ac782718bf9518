/*
 * Helpers that drive the recharge flow in Robolectric tests. login starts the SDK, builds an
 * AuthSession from the stubbed session JSON and installs it, then clears old results. start sends
 * an order to Recharge.start and waits for the recharge activity's channel list to fill. choose
 * taps a channel row, and result waits for the next PayResult that the recharge callback handed
 * back. All state lives in static fields shared by every test, so login must run before start, uid
 * or result.
 */
package cn.m4399.operate.recharge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.AuthSession;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.TestKit;
import cn.m4399.operate.deprecated.CommonActivity;
import cn.m4399.operate.recharge.model.PayResult;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Recharge test helper: a game with a logged-in stand-in user that starts recharges. */
public final class RechargeKit {
    /**
     * Filled by the callback passed to Recharge.start; result() takes entries from the front, so
     * results come back in the order they arrived.
     */
    public static final List<PayResult> results = new ArrayList<>();
    public static JSONObject user;
    public static FragmentActivity game;

    public static String uid() {
        return user.optString("uid");
    }

    /** Starts the SDK as a game does and logs a new stand-in user in. */
    public static void login() {
        game = TestKit.startSdk();
        user = TestKit.stub("/stub/session");
        AuthSession session = new AuthSession();
        session.state = user.optString("state");
        session.userId = uid();
        session.name = user.optString("name");
        session.token = user.optString("token");
        DeviceEncoder.getInstance().setSession(session);
        // The list is static and outlives a test, so without this a result from an earlier test
        // would be the first one read.
        results.clear();
    }

    /** The game's recharge start; returns the recharge activity with its channel list filled. */
    public static CommonActivity start(String amount, String mark) {
        HashMap<String, String> order = new HashMap<>();
        order.put("token", user.optString("token"));
        order.put("uid", uid());
        order.put("uname", user.optString("name"));
        order.put("server", "s1");
        order.put("mark", mark);
        order.put("je", amount);
        order.put("subject", "Gems");
        // The callback appends every PayResult to results, where result() waits for it.
        Recharge.start(game, order, results::add);
        CommonActivity a = open(game);
        ListView list = view(a, "channel_lv");
        // The adapter is set only once the channels are loaded, so returning earlier could hand
        // choose a list with no rows to tap.
        TestKit.idleUntil(() -> list.getAdapter() != null);
        return a;
    }

    public static CommonActivity open(Activity from) {
        // The peek waits without consuming the intent; getNextStartedActivity then consumes it, so
        // each call opens exactly one started activity.
        TestKit.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(CommonActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Taps the channel row and waits for the page that follows. */
    public static void choose(CommonActivity a, int row) {
        ListView list = view(a, "channel_lv");
        list.performItemClick(null, row, 0);
        // The nav view exists only once the chosen channel's page is shown, which marks the switch
        // as done.
        TestKit.idleUntil(() -> view(a, "nav") != null);
    }

    public static <T extends View> T view(Activity a, String id) {
        return a.findViewById(ResUtil.id(id));
    }

    public static String text(View root, String id) {
        return ((TextView) root.findViewById(ResUtil.id(id))).getText().toString();
    }

    public static PayResult result() {
        TestKit.idleUntil(() -> !results.isEmpty());
        // Waits until at least one result has arrived, then removes the oldest one.
        return results.remove(0);
    }
}
