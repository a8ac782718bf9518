// Stand-in for the SDK's API servers (not rebuilt): the stand-in's endpoints of the recharge area.
// Billing answers unpaid: an order is 9002 (submitted) when created, 9001 (processing) once its SMS captcha
// was confirmed, and 9000 (success) only after a test's own /stub/recharge-pay marks it paid.
//   /openapiv2/recharge-channels.html  the channels (amount limits and state), exchange rate, the user's coupon,
//                                      and status -1 when the order's mark is paid already
//   /openapiv2/recharge-balance.html   the user's Youbi balance (an error until one was set)
//   /openapiv2/recharge-order.html     creates an order (4002 for a mark paid already, 4001 for a wrong sign);
//                                      for the SMS channel (pay_type 2) it "sends" a captcha to the phone
//   /openapiv2/recharge-paypage.html   the order's pay page (HTML); recharge-display.html?ac=display its result
//   /openapiv2/recharge-query.html     an order's state
//   /openapiv2/recharge-sms-pay.html   checks the SMS captcha: status 1 accepted, 5 wrong
//   /openapiv2/recharge-history.html   the user's orders, newest first
//   /stub/recharge-pay?order=          marks an order paid
//   /stub/recharge-sms?phone=          the captcha last sent to the phone, and its order
//   /stub/recharge-balance?uid=&balance=, /stub/recharge-coupon?uid=&amount=   set a balance, give a coupon
package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

final class RechargeApi {
    private static final String API = "/openapiv2/recharge-";
    private static final int SMS = 2;
    /** id, name, unit, type (3: converts coupons), state (0, -2 maintained, 2 refuses coupons, 3 converts), label, min, max */
    private static final Object[][] CHANNELS = {
            {0, "Youbi", "yuan", 0, 0, "", 1, 5000},
            {1, "Wechat", "yuan", 3, 3, "", 1, 5000},
            {SMS, "Unicom SMS", "yuan", 0, 0, "Unicom only", 1, 30},
            {3, "Bank card", "yuan", 0, 2, "Fast", 1, 5000},
            {4, "Game card", "yuan", 0, -2, "", 1, 5000},
            {5, "Alipay", "yuan", 0, 0, "Hot", 10, 5000},
    };

    static final class Order {
        String id, uid, mark, subject, channel, phone, captcha, session;
        int money, state = 9002;
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    private static final Map<String, Order> orders = new LinkedHashMap<>();
    private static final Map<String, String> balances = new HashMap<>();
    private static final Map<String, Integer> coupons = new HashMap<>();
    /** phone -> the order whose captcha was sent to it last */
    private static final Map<String, String> smsSent = new HashMap<>();
    private static final Random random = new Random();
    private static int nextOrder = 1;

    static void register() {
        StubServer.route(API + "channels.html", r -> {
            State.User u = State.sessionOf(r);
            if (u == null) return error(r, 607, "invalid session");
            JSONArray channels = new JSONArray();
            for (Object[] c : CHANNELS) {
                channels.put(new JSONObject().put("id", c[0]).put("name", c[1]).put("unit", c[2]).put("type", c[3])
                        .put("state", c[4]).put("label", c[5]).put("min", c[6]).put("max", c[7])
                        .put("coupon_disabled", (int) c[3] == 3)
                        .put("icon", "https://" + r.host + API + "icon.png?id=" + c[0]));
            }
            Integer coupon = coupons.get(u.uid);
            return ok(new JSONObject().put("rate", 10).put("unit", "coins")
                    .put("status", paid(u.uid, r.param("mark")) ? -1 : 0)
                    .put("coupon", coupon == null ? null : new JSONObject().put("amount", coupon).put("value", coupon))
                    .put("channels", channels));
        });
        StubServer.routeRaw(API + "icon.png", "image/png", r -> {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 64; i++) image.setRGB(i % 8, i / 8, 0x3366cc + 0x2020 * Integer.parseInt("0" + r.param("id")));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        });
        StubServer.route(API + "balance.html", r -> {
            State.User u = State.users.get(r.param("uid"));
            if (u == null || !u.token.equals(r.param("token"))) return error(r, 607, "invalid token");
            String balance = balances.get(u.uid);
            return balance == null ? error(r, 500, "balance unavailable") : ok(new JSONObject().put("balance", balance));
        });
        StubServer.route(API + "order.html", r -> {
            State.User u = State.sessionOf(r);
            if (u == null) return error(r, 607, "invalid session");
            if (paid(u.uid, r.param("mark"))) return error(r, 4002, "order mark paid already");
            if (!sign(r, u).equals(r.param("sign"))) return error(r, 4001, "wrong sign");
            Order o = new Order();
            o.id = String.valueOf(nextOrder++);
            o.uid = u.uid;
            o.mark = r.param("mark");
            o.subject = r.param("subject");
            o.channel = r.param("title");
            o.money = Integer.parseInt(r.param("money"));
            JSONObject result = new JSONObject().put("order", o.id)
                    .put("url", "https://" + r.host + API + "paypage.html?order=" + o.id + "&pay_type=" + r.param("pay_type"));
            if (Integer.parseInt(r.param("pay_type")) == SMS) {
                if (!r.param("phone").matches("1\\d{10}")) return error(r, 4001, "wrong phone number");
                o.phone = r.param("phone");
                o.captcha = String.format("%06d", random.nextInt(1000000));
                o.session = State.token();
                smsSent.put(o.phone, o.id);
                result.put("session", o.session);
            }
            orders.put(o.id, o);
            return ok(result).put("message", o.phone == null ? "order created" : "captcha sent to " + o.phone);
        });
        StubServer.routeRaw(API + "paypage.html", "text/html; charset=utf-8", r -> {
            Order o = orders.get(r.param("order"));
            return o == null ? null : ("<html><body><p>" + o.subject + ": " + o.money + " yuan</p><a href=\"https://"
                    + r.host + API + "display.html?ac=display&order=" + o.id + "\">Paid</a></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
        });
        StubServer.route(API + "display.html", r -> {
            Order o = orders.get(r.param("order"));
            return o == null ? error(r, 404, "no such order") : new JSONObject().put("code", 200).put("order", o.id).put("status", o.state);
        });
        StubServer.route(API + "query.html", r -> {
            Order o = orderOf(r);
            return o == null ? error(r, 404, "no such order") : ok(new JSONObject().put("status", o.state));
        });
        StubServer.route(API + "sms-pay.html", r -> {
            Order o = orderOf(r);
            if (o == null || o.session == null || !o.session.equals(r.param("session"))) return error(r, 404, "no such captcha");
            if (!o.captcha.equals(r.param("captcha"))) return status(5, "wrong captcha");
            if (o.state == 9002) o.state = 9001;
            return status(1, "captcha accepted");
        });
        StubServer.route(API + "history.html", r -> {
            State.User u = State.sessionOf(r);
            if (u == null) return error(r, 607, "invalid session");
            List<Order> mine = new ArrayList<>();
            for (Order o : orders.values()) if (o.uid.equals(u.uid)) mine.add(0, o);
            JSONArray list = new JSONArray();
            for (Order o : mine) {
                list.put(new JSONObject().put("order", o.id).put("subject", o.subject).put("amount", o.money)
                        .put("channel", o.channel).put("status", o.state).put("time", o.time));
            }
            return ok(new JSONObject().put("orders", list));
        });
        StubServer.route("/stub/recharge-pay", r -> {
            Order o = orders.get(r.param("order"));
            if (o == null) return error(r, 404, "no such order");
            o.state = 9000;
            return ok(new JSONObject());
        });
        StubServer.route("/stub/recharge-sms", r -> {
            Order o = orders.get(smsSent.get(r.param("phone")));
            return new JSONObject().put("code", 200).put("captcha", o == null ? null : o.captcha).put("order", o == null ? null : o.id);
        });
        StubServer.route("/stub/recharge-balance", r -> {
            balances.put(r.param("uid"), r.param("balance"));
            return ok(new JSONObject());
        });
        StubServer.route("/stub/recharge-coupon", r -> {
            coupons.put(r.param("uid"), Integer.parseInt(r.param("amount")));
            return ok(new JSONObject());
        });
    }

    private static boolean paid(String uid, String mark) {
        for (Order o : orders.values()) if (o.uid.equals(uid) && o.mark.equals(mark) && o.state == 9000) return true;
        return false;
    }

    private static Order orderOf(StubServer.Req r) {
        State.User u = State.sessionOf(r);
        Order o = orders.get(r.param("order"));
        return u == null || o == null || !o.uid.equals(u.uid) ? null : o;
    }

    /** The order's sign as the SDK makes it: MD5 hex [8, 24) of URL-safe Base64 of version key money mark uid uname token. */
    private static String sign(StubServer.Req r, State.User u) throws Exception {
        String raw = r.param("version") + r.device().optString("app_key") + r.param("money") + r.param("mark")
                + r.param("uid") + URLEncoder.encode(r.param("uname"), "UTF-8") + u.token;
        String base64 = Base64.getUrlEncoder().encodeToString(raw.getBytes(StandardCharsets.UTF_8));
        byte[] md5 = MessageDigest.getInstance("MD5").digest(base64.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(md5).substring(8, 24);
    }

    private static JSONObject ok(JSONObject result) {
        return new JSONObject().put("code", 200).put("message", "").put("result", result);
    }

    private static JSONObject status(int status, String message) {
        return ok(new JSONObject().put("status", status)).put("message", message);
    }

    private static JSONObject error(StubServer.Req r, int code, String message) {
        r.status = 400;
        return new JSONObject().put("code", code).put("message", message);
    }
}
