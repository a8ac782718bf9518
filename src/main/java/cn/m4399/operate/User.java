package cn.m4399.operate;

/**
 * The logged-in user as the game sees it.
 */
public class User {
    public final String uid;
    public final String name;
    public final String token;

    public User(String uid, String name, String token) {
        this.uid = uid;
        this.name = name;
        this.token = token;
    }
}
