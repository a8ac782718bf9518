// Stand-in for the SDK's API servers (not rebuilt): the stand-in's endpoints of the real-name check area.
// The user's real-name record is State.User.realName/idCard; an ID number is accepted only in its right form.
package stubs;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;

final class RealNameApi {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECKS = "10X98765432";

    static void register() {
        // The texts of the real-name dialog (AuthInfo), the "key" sdk_smrz_window.
        StubServer.route("/openapiv2/label-index.html", r -> {
            State.User u = State.sessionOf(r);
            if (u == null) return State.invalid();
            if (!r.param("key").equals("sdk_smrz_window")) {
                r.status = 400;
                return new JSONObject().put("code", 400).put("message", "unknown key");
            }
            JSONObject labels = new JSONObject().put("title", "Real-name registration")
                    .put("law_content", "By law, players register their real name before they play.")
                    .put("label_name", "Name").put("label_idcard", "ID number")
                    .put("demo_tips", new JSONObject()
                            .put("add", "Example: ZhangSan 11010519491231002X")
                            .put("update", "Fix your record, e.g. ZhangSan 11010519491231002X")
                            .put("demo_realname", "ZhangSan").put("demo_idcard", "11010519491231002X"))
                    .put("btn_cancel", button("Later", "cancel"))
                    .put("btn_ok", button("Submit", "submit"))
                    .put("aut_link", new JSONObject().put("name", "No mainland ID card?")
                            .put("url", "https://m.sdkapi.example/openapiv2/foreign-auth.html?uid=%s&token=%s&app_key=%s"));
            return new JSONObject().put("code", 200).put("message", "").put("result", labels);
        });
        // Records a real name when the ID number has the right form: 17 digits, a check digit (or X), a real birth date.
        StubServer.route("/openapiv2/realname-verify.html", r -> {
            State.User u = State.sessionOf(r);
            if (u == null) return State.invalid();
            String name = r.param("realname").trim(), id = r.param("idcard").trim().toUpperCase();
            String refusal = name.isEmpty() ? "Enter your name" : !validId(id) ? "The ID number is not valid" : null;
            if (refusal != null) {
                r.status = 400;
                return new JSONObject().put("code", 400).put("message", refusal);
            }
            u.realName = name;
            u.idCard = id;
            return state(u).put("message", "Registered");
        });
        // The user's real-name state: auth_result is empty while the user has none.
        StubServer.route("/openapiv2/realname-state.html", r -> {
            State.User u = State.sessionOf(r);
            return u == null ? State.invalid() : state(u).put("message", u.realName.isEmpty() ? "Not registered" : "");
        });
        // The foreign-user page: a form for a name and a document number; sent back, it records them and tells the SDK.
        StubServer.routeRaw("/openapiv2/foreign-auth.html", "text/html; charset=utf-8", r -> {
            State.User u = State.users.get(r.param("uid"));
            if (u == null || !u.token.equals(r.param("token"))) return null;
            String page;
            if (!r.param("realname").isEmpty() && !r.param("passport").isEmpty()) {
                u.realName = r.param("realname");
                u.idCard = r.param("passport");
                page = "<p>Registered</p><script>android.finishActivity('')</script>";
            } else {
                page = "<form><input type=hidden name=uid value=" + u.uid + "><input type=hidden name=token value="
                        + u.token + ">Name <input name=realname> Passport <input name=passport> <button>Submit</button></form>";
            }
            return ("<html><body>" + page + "</body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8);
        });
    }

    private static JSONObject button(String name, String func) {
        return new JSONObject().put("name", name).put("func", func);
    }

    private static JSONObject state(State.User u) {
        return new JSONObject().put("code", 200).put("auth_result", u.realName.isEmpty() ? "" : minor(u) ? "minor" : "adult");
    }

    static boolean validId(String id) {
        if (!id.matches("\\d{17}[\\dX]")) return false;
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * WEIGHTS[i];
        if (CHECKS.charAt(sum % 11) != id.charAt(17)) return false;
        try {
            return !LocalDate.parse(id.substring(6, 14), DateTimeFormatter.ofPattern("uuuuMMdd")
                    .withResolverStyle(ResolverStyle.STRICT)).isAfter(LocalDate.now());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A user whose mainland ID number gives an age under 18; a foreign document counts as adult. */
    static boolean minor(State.User u) {
        return validId(u.idCard) && LocalDate.parse(u.idCard.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE)
                .plusYears(18).isAfter(LocalDate.now());
    }
}
