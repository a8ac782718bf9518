// Stand-in for the SDK's API servers (not rebuilt): phone binding. It keeps the captchas, the SMS codes it "sent"
// and the bindings per session; a wrong captcha or SMS code is refused, an unknown or expired state answers 607.
// Stand-in-only: /stub/bindphone/captcha?state= gives the code in the session's last captcha image,
// /stub/bindphone/sms?state= the SMS code sent for the session (what the user reads on the phone).
package stubs;

import java.util.HashMap;
import java.util.Map;

final class BindPhoneApi {
    /** captcha_id -> code */
    static final Map<String, String> captchas = new HashMap<>();
    /** state -> captcha_id of the session's last captcha */
    static final Map<String, String> lastCaptcha = new HashMap<>();
    /** state -> {phone, code} of the SMS sent */
    static final Map<String, String[]> sms = new HashMap<>();

    static void register() {
        StubServer.route("/openapiv2/oauth-bindPhoneCaptcha.html", r -> {
            captchas.remove(r.param("captcha_id"));
            String id = State.token(), code = String.valueOf(1000 + VerifyApi.RANDOM.nextInt(9000));
            captchas.put(id, code);
            lastCaptcha.put(r.param("state"), id);
            return new JSONObject().put("code", 200).put("captcha_id", id)
                    .put("image", VerifyApi.png(VerifyApi.canvas(100, 40)));
        });
        // The SDK counts any answer but HTTP 200 as a refused send.
        StubServer.route("/openapiv2/oauth-bindPhoneSms.html", r -> {
            if (State.sessionOf(r) == null) {
                r.status = 403;
                return State.invalid();
            }
            String code = captchas.remove(r.param("captcha_id"));
            if (code == null || !code.equals(r.param("captcha_code"))) {
                r.status = 400;
                return new JSONObject().put("code", 10220).put("message", "Wrong code in the picture");
            }
            sms.put(r.param("state"), new String[]{r.param("phone"), String.valueOf(100000 + VerifyApi.RANDOM.nextInt(900000))});
            return new JSONObject().put("code", 200).put("message", "sent");
        });
        StubServer.route("/openapiv2/oauth-doBindPhone.html", r -> {
            State.User u = State.sessionOf(r);
            if (u == null) return State.invalid();
            String[] sent = sms.get(r.param("state"));
            if (sent == null || !sent[0].equals(r.param("phone")) || !sent[1].equals(r.param("sms_code"))) {
                return new JSONObject().put("code", 10230).put("message", "Wrong SMS code");
            }
            sms.remove(r.param("state"));
            u.phone = r.param("phone");
            return new JSONObject().put("code", 200).put("message", "ok");
        });
        // phone_bound: 0 not logged in, 1 bound, 2 not bound
        StubServer.route("/openapiv2/oauth.html", r -> {
            State.User u = State.sessionOf(r);
            if (u == null) return State.invalid().put("phone_bound", 0);
            return new JSONObject().put("code", 200).put("uid", u.uid).put("phone_bound", u.phone.isEmpty() ? 2 : 1);
        });

        StubServer.route("/stub/bindphone/captcha", r -> new JSONObject().put("code", 200)
                .put("captcha", captchas.getOrDefault(lastCaptcha.getOrDefault(r.param("state"), ""), "")));
        StubServer.route("/stub/bindphone/sms", r -> {
            String[] sent = sms.getOrDefault(r.param("state"), new String[]{"", ""});
            return new JSONObject().put("code", 200).put("phone", sent[0]).put("sms", sent[1]);
        });
    }
}
