package cn.m4399.operate.account;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.User;

/**
 * The account that the device check may log in again without asking: its uid and token.
 */
public final class AutoLoginStore {
    private static final String KEY_UID = "auto_login_uid";
    private static final String KEY_TOKEN = "auto_login_token";

    private AutoLoginStore() {
    }

    static void save(User user) {
        Prefs.putString(KEY_UID, user.uid);
        Prefs.putString(KEY_TOKEN, user.token);
    }

    /** The saved account (with no name); null when none. */
    static User load() {
        String uid = Prefs.getString(KEY_UID, null);
        return uid == null ? null : new User(uid, null, Prefs.getString(KEY_TOKEN, null));
    }

    public static void clear() {
        Prefs.putString(KEY_UID, null);
        Prefs.putString(KEY_TOKEN, null);
    }
}
