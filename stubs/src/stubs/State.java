// Stand-in for the SDK's API servers (not rebuilt): the accounts and sessions that every area of the stand-in shares.
// Area state (captchas, SMS codes, orders...) lives in static fields of the area's own XxxApi file.
package stubs;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class State {

    public static final class User {
        public String uid, name, token, refreshToken, realName = "", idCard = "", phone = "";
        /** Whatever an area keeps per user. */
        public final Map<String, Object> extra = new HashMap<>();
    }

    /** uid -> user */
    public static final Map<String, User> users = new LinkedHashMap<>();
    /** state token -> uid */
    public static final Map<String, String> sessions = new HashMap<>();
    private static int nextUid = 10001;

    /** A new user; name "" or null gives "user<uid>". */
    public static User newUser(String name) {
        User u = new User();
        u.uid = String.valueOf(nextUid++);
        u.name = name == null || name.isEmpty() ? "user" + u.uid : name;
        u.token = token();
        u.refreshToken = token();
        users.put(u.uid, u);
        return u;
    }

    /** A new session for the user; returns its state token. */
    public static String newSession(String uid) {
        String state = token();
        sessions.put(state, uid);
        return state;
    }

    /** The user of the request's "state" parameter; null when unknown (answer invalid() then). */
    public static User sessionOf(StubServer.Req r) {
        String uid = sessions.get(r.param("state"));
        return uid == null ? null : users.get(uid);
    }

    /** The answer for an unknown session (ApiResult.INVALID). */
    public static JSONObject invalid() {
        return new JSONObject().put("code", 607).put("message", "invalid session");
    }

    static String token() { return UUID.randomUUID().toString().replace("-", ""); }
}
