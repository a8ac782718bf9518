package cn.m4399.operate.account.notice;

import cn.m4399.operate.addiction.anti.AntiController;

/**
 * Tells the notices shown to logged-in users of a login or a logout.
 */
public class NoticeManager {
    private static final NoticeManager instance = new NoticeManager();

    public static NoticeManager getInstance() {
        return instance;
    }

    public void setLoggedIn(boolean loggedIn) {
        // A login shows the user's anti-addiction prompt, a logout dismisses it.
        if (loggedIn) {
            AntiController.getInstance().check();
        } else {
            AntiController.getInstance().closePopup();
        }
    }
}
