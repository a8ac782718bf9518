package cn.m4399.operate;

import cn.m4399.operate.recharge.model.ChannelItem;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The recharge channels that the server gave, the one the user selected (-10086 for none, that is
 * exit) and the current one: the last selected, kept in Prefs, else the first.
 */
public final class ChannelPrefs {
    private static final String KEY_CURRENT = "recharge_channel";
    private static JSONArray source;
    private static List<ChannelItem> channels = new ArrayList<>();
    private static int selected = -10086;

    private ChannelPrefs() {
    }

    static void init(JSONArray channels) {
        source = channels;
    }

    public static boolean isInitialized() {
        return source != null;
    }

    /** Builds the channel items for the amount. */
    public static void loadChannels(int amount) {
        List<ChannelItem> items = new ArrayList<>();
        for (int i = 0; source != null && i < source.length(); i++) {
            items.add(new ChannelItem(source.optJSONObject(i), amount));
        }
        channels = items;
    }

    public static List<ChannelItem> getChannels() {
        return channels;
    }

    public static ChannelItem findChannel(int id) {
        for (ChannelItem item : channels) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    public static void select(int id) {
        selected = id;
        if (id != -10086) {
            Prefs.putInt(KEY_CURRENT, id);
        }
    }

    public static int getSelected() {
        return selected;
    }

    public static int getCurrent() {
        int id = Prefs.getInt(KEY_CURRENT, -10086);
        return findChannel(id) != null || channels.isEmpty() ? id : channels.get(0).getId();
    }
}
