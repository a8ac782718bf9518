package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The recharge's statistics: the channel and SDK version that orders carry, and the visits of the
 * channel list. Readied by the recharge start.
 */
public class Analytics {
    private static final Analytics instance = new Analytics();
    private String channel;

    public static Analytics instance() {
        return instance;
    }

    /** The game's app key is its channel on the platform. */
    public void init() {
        channel = DeviceEncoder.getInstance().getConfig().appKey;
    }

    public boolean isReady() {
        return channel != null;
    }

    public String getChannel() {
        return channel;
    }

    public String getVersion() {
        return DeviceEncoder.SDK_VERSION;
    }

    /** Reports a visit of the channel list. */
    public void record() {
        EventReporter.report("pay.channel_list", new JSONObject());
    }
}
