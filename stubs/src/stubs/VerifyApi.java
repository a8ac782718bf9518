// Stand-in for the SDK's API servers (not rebuilt): the captcha checks of the login (slide, click, web and SMS checks).
// It issues each captcha with its answer kept here, checks what comes back against it, and hands out a token for a
// passed check; the login stand-in takes that back through passed(captcha). Images are generated placeholders.
// Stand-in-only: /stub/verify/last?kind=jigsaw|click|sms gives the answer a user would see in the last image,
// /stub/verify/sm-pass issues the rid that the web check's page hands to the SDK when the user passes.
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

final class VerifyApi {
    static final String HOST = "https://m.api.example";
    static final Random RANDOM = new Random();
    private static final int SLIDE_TOLERANCE = 4, CLICK_TOLERANCE = 20, PIECE = 40;
    private static final String[] COLOR_NAMES = {"red", "green", "blue"};
    private static final Color[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    /** An issued captcha: a slide answer x, click points, or an image code. */
    static final class Captcha {
        String id, kind, code;
        int x;
        final List<int[]> points = new ArrayList<>();
    }

    static final Map<String, Captcha> captchas = new HashMap<>();
    static final Map<String, Captcha> last = new HashMap<>();
    /** Tokens of passed slide/click checks, rids of the web check, "sms:<phone>" of passed SMS checks. */
    static final Set<String> passes = new HashSet<>();

    /** What the login stand-in puts in its answer to ask for a check. */
    static JSONObject verifyInfo(String type, String phone) {
        String path = type.equals("block") ? "/captcha/jigsaw.html" : type.equals("click") ? "/captcha/click.html"
                : "/captcha/sm.html";
        return new JSONObject().put("type", type).put("url", HOST + path).put("ab_id", "ab" + State.token())
                .put("phone", phone);
    }

    /** Whether the captcha value the login sends back comes from a passed check; each pass counts once. */
    static boolean passed(String captcha) {
        JSONObject c;
        try {
            c = JSONObject.parse(captcha);
        } catch (RuntimeException e) {
            return false;
        }
        switch (c.optString("type")) {
            case "0": return passes.remove(c.optString("v_token"));
            case "1": return passes.remove("sms:" + c.optString("phone"));
            case "2": return c.optBoolean("pass") && passes.remove(c.optString("rid"));
            default: return false;
        }
    }

    static void register() {
        StubServer.route("/captcha/jigsaw.html", r -> {
            Captcha c = issue("jigsaw");
            c.x = 60 + RANDOM.nextInt(160);
            int y = 10 + RANDOM.nextInt(80);
            BufferedImage img = canvas(260, 140);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.DARK_GRAY);
            g.fillRect(c.x, y, PIECE, PIECE);
            BufferedImage block = canvas(PIECE, PIECE);
            Graphics2D b = block.createGraphics();
            b.setColor(Color.ORANGE);
            b.fillRect(0, 0, PIECE, PIECE);
            return new JSONObject().put("code", 100).put("captchaId", c.id).put("img", png(img))
                    .put("block", png(block)).put("y", y);
        });
        StubServer.route("/captcha/jigsaw-check.html", r -> {
            Captcha c = captchas.remove(r.param("captchaId"));
            if (c == null || !c.kind.equals("jigsaw")) return expired();
            Matcher m = Pattern.compile("\"x\":(-?\\d+)").matcher(decrypt(r.param("v")));
            if (!m.find() || Math.abs(Integer.parseInt(m.group(1)) - c.x) > SLIDE_TOLERANCE) {
                return new JSONObject().put("code", 101).put("message", "The piece is not in place");
            }
            return pass();
        });
        StubServer.route("/captcha/click.html", r -> {
            Captcha c = issue("click");
            BufferedImage img = canvas(544, 306);
            Graphics2D g = img.createGraphics();
            int[][] squares = new int[COLORS.length][];
            for (int i = 0; i < COLORS.length; i++) {
                squares[i] = new int[]{40 + i * 170 + RANDOM.nextInt(90), 40 + RANDOM.nextInt(200)};
                g.setColor(COLORS[i]);
                g.fillRect(squares[i][0] - PIECE / 2, squares[i][1] - PIECE / 2, PIECE, PIECE);
            }
            // the user taps the squares in the order that the text names their colours
            List<Integer> order = new ArrayList<>(List.of(0, 1, 2));
            Collections.shuffle(order, RANDOM);
            StringBuilder text = new StringBuilder();
            for (int i : order) {
                c.points.add(squares[i]);
                text.append(text.length() > 0 ? ", " : "").append(COLOR_NAMES[i]);
            }
            return new JSONObject().put("code", 100).put("captchaId", c.id).put("img", png(img))
                    .put("text", text.toString());
        });
        StubServer.route("/captcha/click-check.html", r -> {
            Captcha c = captchas.remove(r.param("captchaId"));
            if (c == null || !c.kind.equals("click")) return expired();
            Matcher m = Pattern.compile("\"x\":(-?\\d+),\"y\":(-?\\d+)").matcher(r.param("v"));
            int i = 0;
            boolean right = true;
            for (; m.find(); i++) {
                right &= i < c.points.size() && Math.abs(Integer.parseInt(m.group(1)) - c.points.get(i)[0]) <= CLICK_TOLERANCE
                        && Math.abs(Integer.parseInt(m.group(2)) - c.points.get(i)[1]) <= CLICK_TOLERANCE;
            }
            if (!right || i != c.points.size()) {
                return new JSONObject().put("code", 101).put("message", "Wrong points, please try again");
            }
            return pass();
        });
        StubServer.routeRaw("/captcha/sm.html", "text/html; charset=utf-8", r -> ("<html><body><script>"
                + "function pass(){SmJsInterface.onSuccess('{\"pass\":true,\"rid\":\"" + smRid() + "\"}')}</script>"
                + "<button onclick=\"pass()\">I am not a robot</button></body></html>").getBytes(StandardCharsets.UTF_8));
        StubServer.route("/stub/verify/sm-pass", r -> new JSONObject().put("code", 200).put("rid", smRid()));

        StubServer.route("/openapiv2/oauth-smCaptcha.html", r -> {
            Captcha c = issue("sms");
            c.code = String.valueOf(1000 + RANDOM.nextInt(9000));
            return new JSONObject().put("code", 200).put("captcha_id", c.id).put("image", png(canvas(100, 40)));
        });
        StubServer.route("/openapiv2/oauth-smPhoneSms.html", r -> {
            if (!r.param("phone").matches("1\\d{10}")) {
                return new JSONObject().put("code", 10211).put("message", "Wrong phone number");
            }
            Captcha c = captchas.remove(r.param("captcha_id"));
            if (c == null || !c.kind.equals("sms") || !c.code.equals(r.param("captcha_code").trim())) {
                return new JSONObject().put("code", 10210).put("message", "Wrong code");
            }
            passes.add("sms:" + r.param("phone"));
            return new JSONObject().put("code", 200).put("message", "ok");
        });

        StubServer.route("/stub/verify/last", r -> {
            Captcha c = last.get(r.param("kind"));
            if (c == null) return new JSONObject().put("code", 404).put("message", "none issued");
            JSONArray points = new JSONArray();
            for (int[] p : c.points) points.put(new JSONArray().put(p[0]).put(p[1]));
            return new JSONObject().put("code", 200).put("captchaId", c.id).put("x", c.x).put("points", points)
                    .put("answer", c.code);
        });
    }

    private static Captcha issue(String kind) {
        Captcha c = new Captcha();
        c.id = State.token();
        c.kind = kind;
        captchas.put(c.id, c);
        last.put(kind, c);
        return c;
    }

    private static String smRid() {
        String rid = "rid" + State.token();
        passes.add(rid);
        return rid;
    }

    private static JSONObject pass() {
        String token = State.token();
        passes.add(token);
        return new JSONObject().put("code", 100).put("message", "ok").put("token", token);
    }

    private static JSONObject expired() {
        return new JSONObject().put("code", 102).put("message", "The captcha has expired");
    }

    /** The slide position as the SDK sends it: AES/CBC, key MD5 of its key seed, its IV, Base64. */
    private static String decrypt(String v) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest("REPLACE_WITH_KEY".getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec("REPLACE_ME_IV_16".getBytes(StandardCharsets.UTF_8)));
        try {
            return new String(cipher.doFinal(Base64.getDecoder().decode(v)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** A light placeholder canvas with a few stripes. */
    static BufferedImage canvas(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xE8F0F8));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0xC8D8E8));
        for (int x = 0; x < w; x += 20) g.fillRect(x, 0, 6, h);
        return img;
    }

    static String png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
