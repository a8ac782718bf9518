// Stand-in for the SDK's API servers (not rebuilt): the stand-in's endpoints of the anti-addiction area.
// The state is computed from the user's real-name record (RealNameApi): none -> a popup asking for it (with a
// visitor dialog and a bubble behind NEW_POPUPS buttons); a minor -> a dialog of the play-time rules; an adult -> none.
package stubs;

final class AntiApi {
    static final String RULES = "https://m.sdkapi.example/openapiv2/anti-rules.html";

    static void register() {
        StubServer.route("/openapiv2/anti-state.html", r -> {
            State.User u = State.sessionOf(r);
            if (u == null) return State.invalid();
            JSONObject answer = new JSONObject().put("code", 200).put("message", "");
            if (u.realName.isEmpty()) {
                answer.put("prompt", new JSONObject().put("type", "popup").put("title", "Real-name registration")
                        .put("content", "Register your real name to keep playing; visitors may play 60 minutes.")
                        .put("primary", button("Register now", "IMPROVE_INFO", null))
                        .put("secondary", button("Play as visitor", "NEW_POPUPS", "visitor"))
                        .put("link", link("Why register?", 0)));
                answer.put("popups", new JSONObject()
                        .put("visitor", new JSONObject().put("type", "visitor").put("title", "Visitor mode")
                                .put("content", "As a visitor you may play 60 minutes in 15 days.")
                                .put("buttons", new JSONArray().put(button("Play on", "NEW_POPUPS", "bubble"))
                                        .put(button("Switch account", "SWITCH_ACCOUNT", null))))
                        .put("bubble", new JSONObject().put("type", "bubble").put("text", "Visitor mode: 60 minutes left.")
                                .put("duration", 5).put("countdown_text", "%ds").put("action", link("Register", 0))));
            } else if (RealNameApi.minor(u)) {
                answer.put("prompt", new JSONObject().put("type", "dialog").put("url", RULES)
                        .put("content", "Players under 18 may play one hour, 20:00-21:00, on Fridays, weekends and holidays.")
                        .put("link", link("Rules", 7))
                        .put("buttons", new JSONArray().put(button("I see", "CLOSE_POPUP", null))
                                .put(button("Exit game", "EXIT_GAME", null))));
            }
            return answer;
        });
        StubServer.routeRaw("/openapiv2/anti-rules.html", "text/html; charset=utf-8", r ->
                "<html><body><p>Play-time rules for players under 18.</p></body></html>".getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static JSONObject button(String text, String action, String next) {
        return new JSONObject().put("text", text).put("action", action).put("next", next == null ? "" : next);
    }

    private static JSONObject link(String text, int routeId) {
        return new JSONObject().put("text", text).put("url", RULES).put("route_id", routeId).put("extra", "anti");
    }
}
