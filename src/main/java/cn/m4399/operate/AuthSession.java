package cn.m4399.operate;

import android.text.TextUtils;

/**
 * The login session of the current user; empty when nobody is logged in.
 */
public class AuthSession {
    /** The session's state token, sent with each request of the user. */
    public String state;
    public String userId;
    public String name;
    public String token;
    /** The account name the user logged in with. */
    public String account;
    public boolean activated;
    public String greeting;
    public int phoneBound;
    public boolean nameAuthEnabled;
    public boolean useSimpleTip;
    /** What the real-name check answered, handed to the game's NameAuthSuccessListener. */
    public String authResult;

    public boolean isValid() {
        return !TextUtils.isEmpty(state) && !TextUtils.isEmpty(userId);
    }

    public User getUser() {
        return new User(userId, name, token);
    }
}
