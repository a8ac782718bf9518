package cn.m4399.operate.account.notice;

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
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }
}
