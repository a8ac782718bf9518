package cn.m4399.operate;

/**
 * What the recharge keeps of the user: whether one is logged in, and the phone of the last SMS pay.
 */
public final class UserPrefs {
    private static final String KEY_LAST_TEL = "recharge_last_tel";
    private static boolean loggedIn;

    private UserPrefs() {
    }

    /** Reads the login state again from the session. */
    public static void update() {
        loggedIn = DeviceEncoder.getInstance().authSession().isValid();
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static String getLastTel() {
        return Prefs.getString(KEY_LAST_TEL, "");
    }

    public static void saveLastTel(String tel) {
        Prefs.putString(KEY_LAST_TEL, tel);
    }
}
