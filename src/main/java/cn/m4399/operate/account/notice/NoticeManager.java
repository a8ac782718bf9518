package cn.m4399.operate.account.notice;

import cn.m4399.operate.addiction.anti.AntiController;

/**
 * Records whether a user is logged in, for the notices shown to logged-in users.
 */
public class NoticeManager {
    private static final NoticeManager instance = new NoticeManager();

    private boolean loggedIn;

    public static NoticeManager getInstance() {
        return instance;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        // Anti-addiction area: a login shows the user's anti-addiction prompt, a logout dismisses it.
        if (loggedIn) {
            AntiController.getInstance().check();
        } else {
            AntiController.getInstance().closePopup();
        }
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }
}
