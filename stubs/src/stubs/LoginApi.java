// Stand-in for the SDK's API servers (not rebuilt): the stand-in's endpoints of the login area. It keeps, besides
// State's accounts and sessions, the accounts that logged in on each device (the quick-login choices), the OAuth
// codes that the login page hands out, and the activation codes of accounts not yet activated. An account marked
// with a check (verify=block|click|sm|sms) logs in only with a captcha of a check passed at VerifyApi.
package stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class LoginApi {
    private static final String API = "https://m.sdk-api.example";
    /** device_id -> uids that logged in on it, the latest last */
    static final Map<String, List<String>> devices = new HashMap<>();
    /** OAuth code -> uid */
    static final Map<String, String> codes = new HashMap<>();

    static void register() {
        // What the login page (or the game box app) holds once the user signs in there: the code the page
        // redirects to the OAuth callback with, and the account's refresh token. An unknown name signs up;
        // inactive=1 makes an account that needs the activation code it returns, verify=TYPE one that needs a check.
        StubServer.route("/stub/oauth-login", r -> {
            State.User u = null;
            for (State.User x : State.users.values()) if (x.name.equals(r.param("name"))) u = x;
            if (u == null) u = State.newUser(r.param("name"));
            if ("1".equals(r.param("inactive"))) u.extra.put("activation_code", State.token().substring(0, 6));
            if (r.has("verify")) u.extra.put("verify", r.param("verify"));
            String code = State.token();
            codes.put(code, u.uid);
            return ok(new JSONObject().put("uid", u.uid).put("name", u.name).put("code", code)
                    .put("refresh_token", u.refreshToken).put("activation_code", u.extra.get("activation_code")));
        });
        // The device check: an auto-login when uid and token name an account, else the device's login pairs.
        StubServer.route("/openapiv2/login-check.html", r -> {
            JSONObject config = new JSONObject().put("game_box_login", true).put("with_suid", true)
                    .put("game_box_url", API + "/download/gamebox.apk");
            State.User u = State.users.get(r.param("uid"));
            if (u != null && u.token.equals(r.param("token"))) {
                JSONObject result = login(r, u).put("auto_login", true).put("config", config);
                JSONArray others = new JSONArray();
                for (String uid : accounts(r)) {
                    if (!uid.equals(u.uid)) others.put(new JSONObject().put("uid", uid).put("name", State.users.get(uid).name));
                }
                return ok(others.length() > 0 ? result.put("quick_login", others) : result);
            }
            List<String> known = accounts(r);
            String alt = known.isEmpty() ? "" : State.users.get(known.get(known.size() - 1)).refreshToken;
            return ok(new JSONObject().put("auto_login", false).put("refresh_token", "").put("udid", udid(r))
                    .put("alt_refresh_token", alt).put("alt_udid", udid(r)).put("config", config));
        });
        // The login page's URL; a refresh token opens it for that account.
        StubServer.route("/openapiv2/login-url.html", r -> {
            String page = API + "/openapi/oauth-login.html?udid=" + udid(r);
            if (r.param("refresh_token").isEmpty()) return ok(new JSONObject().put("url", page));
            State.User u = byRefreshToken(r.param("refresh_token"));
            return u == null ? error(r, 607, "invalid refresh token") : ok(new JSONObject().put("url", page + "&uid=" + u.uid));
        });
        StubServer.route("/openapiv2/switch-url.html", r -> ok(new JSONObject().put("url",
                API + "/openapi/oauth-switch.html?udid=" + udid(r) + "&sdk_account=" + r.param("use_sdk_account"))));
        StubServer.route("/openapiv2/session-check.html", r -> {
            State.User u = State.sessionOf(r);
            return u == null || !u.uid.equals(r.param("uid")) ? error(r, 607, "invalid session") : ok(login(r, u));
        });
        StubServer.route("/openapiv2/oauth-getinfobyrefresh.html", r -> {
            State.User u = byRefreshToken(r.param("refresh_token"));
            return u == null ? error(r, 607, "invalid refresh token") : loginOrCheck(r, u);
        });
        StubServer.route("/openapi/oauth-callback.html", r -> {
            String uid = codes.get(r.param("code"));
            if (uid == null) return error(r, 607, "invalid code");
            JSONObject answer = loginOrCheck(r, State.users.get(uid));
            if (answer.optJSONObject("result").has("session")) codes.remove(r.param("code"));
            return answer;
        });
        // Whether the device has an account to log in quickly with, and its name.
        StubServer.route("/openapiv2/quick-login-check.html", r -> {
            List<String> known = accounts(r);
            return known.isEmpty() ? error(r, 404, "no quick login account")
                    : ok(new JSONObject().put("name", State.users.get(known.get(known.size() - 1)).name));
        });
        StubServer.route("/openapiv2/quick-login.html", r -> accounts(r).contains(r.param("uid"))
                ? ok(login(r, State.users.get(r.param("uid")))) : error(r, 607, "not an account of this device"));
        StubServer.route("/openapiv2/account-activate.html", r -> {
            State.User u = State.sessionOf(r);
            if (u == null) return error(r, 607, "invalid session");
            if (!r.param("code").equals(u.extra.get("activation_code"))) return error(r, 400, "wrong activation code");
            u.extra.remove("activation_code");
            return ok(new JSONObject());
        });
        StubServer.routeRaw("/download/gamebox.apk", "application/vnd.android.package-archive",
                r -> "placeholder game box package".getBytes());
    }

    /** The login, or the check that the account must pass first when no passed check's captcha comes along. */
    private static JSONObject loginOrCheck(StubServer.Req r, State.User u) {
        Object type = u.extra.get("verify");
        return type == null || VerifyApi.passed(r.param("captcha")) ? ok(login(r, u))
                : ok(new JSONObject().put("verify", VerifyApi.verifyInfo((String) type, u.phone)));
    }

    /** A new session of the account (the session check keeps its own), remembered for the request's device. */
    private static JSONObject login(StubServer.Req r, State.User u) {
        if (!r.device().optString("device_id").isEmpty()) {
            accounts(r).remove(u.uid);
            accounts(r).add(u.uid);
        }
        String state = r.has("state") && u.uid.equals(State.sessions.get(r.param("state")))
                ? r.param("state") : State.newSession(u.uid);
        return new JSONObject().put("session", new JSONObject().put("state", state).put("uid", u.uid)
                .put("name", u.name).put("token", u.token).put("account", u.name)
                .put("activated", !u.extra.containsKey("activation_code")).put("greeting", "Welcome, " + u.name)
                .put("phone_bound", u.phone.isEmpty() ? 0 : 1).put("name_auth", true));
    }

    private static List<String> accounts(StubServer.Req r) {
        return devices.computeIfAbsent(r.device().optString("device_id"), k -> new ArrayList<>());
    }

    private static String udid(StubServer.Req r) {
        String udid = r.device().optString("udid");
        return udid.isEmpty() ? "udid-" + r.device().optString("device_id") : udid;
    }

    private static State.User byRefreshToken(String token) {
        for (State.User u : State.users.values()) if (u.refreshToken.equals(token)) return u;
        return null;
    }

    private static JSONObject ok(JSONObject result) {
        return new JSONObject().put("code", 200).put("message", "ok").put("result", result);
    }

    private static JSONObject error(StubServer.Req r, int code, String message) {
        r.status = 400;
        return new JSONObject().put("code", code).put("message", message);
    }
}
