package cn.m4399.operate.recharge;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.operate.Analytics;
import cn.m4399.operate.ApiResult;
import cn.m4399.operate.ChannelPrefs;
import cn.m4399.operate.ChannelSession;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.PhoneCache;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.deprecated.CommonActivity;
import cn.m4399.operate.recharge.model.PayResult;
import cn.m4399.operate.recharge.model.RechargeOrder;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.HashMap;

/**
 * The recharge's start: a game hands the logged-in user's order and a listener, which gets one
 * PayResult when the recharge ends.
 */
public final class Recharge {
    private static final String CHANNELS_URL = "https://m.sdk-api.example/openapiv2/recharge-channels.html";
    private static OnResultListener listener;

    private Recharge() {
    }

    /**
     * Loads the order, gets its channels and opens the channel list.
     *
     * @param order token, uname, uid, server, mark (the game's order number), je (the amount), subject
     */
    public static void start(final Activity activity, HashMap<String, String> order, OnResultListener resultListener) {
        listener = resultListener;
        ready();
        final RechargeOrder recharge = RechargeOrder.getInstance().loadFromMap(order);
        HttpRequest.get().url(CHANNELS_URL)
                .query("state", DeviceEncoder.getInstance().authSession().state)
                .query("amount", recharge.getAmount())
                .query("mark", recharge.getMark())
                .execute(ChannelSession.class, new ResultCallback<ChannelSession>() {
                    @Override
                    public void onResult(ApiResult<ChannelSession> result) {
                        if (!result.isSuccess()) {
                            PayResult failure = new PayResult();
                            failure.setResultCode(PayResult.CODE_FETCH_DATE_FAILED);
                            failure.setMessage(result.getMessage());
                            deliver(failure);
                            return;
                        }
                        ChannelPrefs.loadChannels(recharge.getAmountNumber());
                        recharge.setDiscount(ChannelPrefs.findChannel(ChannelPrefs.getCurrent()));
                        ChannelPrefs.select(-10086);
                        activity.startActivity(new Intent(activity, CommonActivity.class));
                    }
                });
    }

    /** Opens the recharge help page. */
    public static void help(Activity activity) {
        ready();
        activity.startActivity(new Intent(activity, CommonActivity.class).putExtra(CommonActivity.KEY_HELP, true));
    }

    private static void ready() {
        Analytics.instance().init();
        PhoneCache.init();
    }

    /** Hands the result to the game's listener; only the first result of a recharge counts. */
    public static void deliver(PayResult result) {
        OnResultListener l = listener;
        listener = null;
        if (l != null) {
            l.onResult(result);
        }
    }

    public interface OnResultListener {
        void onResult(PayResult result);
    }
}
