/*
 * Checks under Robolectric that init wires a game's activity, config and listener into the SDK
 * singletons, that the device payload is Base64-encoded JSON carrying the app key, and that logout
 * invalidates a session that was set.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OperateCenterTest {

    @Test
    public void initReadiesTheSdkForTheGame() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Records the isLogin and user arguments of onInitFinished.
        final Object[] told = new Object[2];
        OperateCenter.OnInitGloabListener listener = new OperateCenter.OnInitGloabListener() {
            @Override
            public void onInitFinished(boolean isLogin, User user) {
                told[0] = isLogin;
                told[1] = user;
            }

            @Override
            public void onSwitchUserAccountFinished(boolean isLogin, User user) {
            }
        };
        OperateCenter center = OperateCenter.getInstance();
        DeviceEncoder.getInstance().setSession(null); // a game's fresh process: no session left by earlier tests
        center.init(game, new OperateConfig("key-1", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE), listener);

        // No looper is idled before these checks, so the listener must already have run inside
        // init, reporting no login and no user.
        assertEquals(false, told[0]);
        assertNull(told[1]);
        assertSame(listener, center.getOnInitGloabListener());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, center.getConfig().getOrientation());

        DeviceEncoder encoder = DeviceEncoder.getInstance();
        assertSame(game, encoder.getActivity());
        assertSame(game.getApplicationContext(), encoder.getContext());
        assertEquals("key-1", encoder.getConfig().appKey);
        // device() decodes as Base64 of UTF-8 JSON; encode adds a uid field to the same kind of
        // payload.
        JSONObject device = new JSONObject(new String(Base64.decode(encoder.device(), Base64.DEFAULT), "UTF-8"));
        assertEquals("key-1", device.getString("app_key"));
        assertFalse(device.getString("device_id").isEmpty());
        JSONObject withUid = new JSONObject(new String(Base64.decode(encoder.encode("42"), Base64.DEFAULT), "UTF-8"));
        assertEquals("42", withUid.getString("uid"));

        // The current activity follows the game.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // activity() gives the latest activity, while getActivity() above stays the one passed to
        // init.
        assertSame(next, encoder.activity());

        // logout ends the session.
        AuthSession session = new AuthSession();
        session.state = "s";
        session.userId = "7";
        encoder.setSession(session);
        // A session with a state and a user id counts as valid, and getUser takes its uid from it.
        assertTrue(encoder.authSession().isValid());
        assertEquals("7", encoder.getUser().uid);
        center.logout();
        assertFalse(encoder.getSession().isValid());
    }
}
