// Stand-in for the SDK's API servers (not rebuilt): the stand-in's endpoints of the upgrade area.
// It publishes one release (version 3) of the game whose installed APK (version 2 or older) it makes itself
// from a seed; the new APK is derived from it, and the patch between them is made with `xdelta3 -e`.
//   /openapiv2/upgrade.html          the upgrade for the version_code (and md5 of the installed APK) sent:
//                                    none (10501) for the latest; compulsory below version 2; a patch only
//                                    when md5 is that of the installed APK it knows
//   /upgrade/game-3.apk, .patch      the files
//   /stub/upgrade/installed.apk      the installed APK's bytes (a test writes them as the game's sourceDir)
//   /stub/upgrade/fail?count=N       the next N file downloads answer a damaged file (its first byte changed)
package stubs;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Random;

final class UpgradeApi {
    private static final int LATEST_CODE = 3;
    private static final int MIN_CODE = 2;
    private static final long RELEASED = 1700000000L;
    private static byte[] installedApk, newApk, patch;
    private static int failingDownloads;

    static void register() throws Exception {
        installedApk = new byte[1024 * 1024];
        new Random(2).nextBytes(installedApk);
        newApk = new byte[installedApk.length + 256 * 1024];
        new Random(3).nextBytes(newApk);
        System.arraycopy(installedApk, 0, newApk, 256 * 1024, installedApk.length);
        patch = diff(installedApk, newApk);

        StubServer.route("/openapiv2/upgrade.html", r -> {
            int version = Integer.parseInt("0" + r.param("version_code"));
            if (version >= LATEST_CODE) {
                return new JSONObject().put("code", 10501).put("message", "already the latest version");
            }
            String base = "https://" + r.host + "/upgrade/game-" + LATEST_CODE;
            JSONObject result = new JSONObject().put("version_code", LATEST_CODE).put("version_name", LATEST_CODE + ".0")
                    .put("compel", version < MIN_CODE).put("message", "New levels\r\nFaster start")
                    .put("dateline", RELEASED).put("apk_url", base + ".apk").put("apk_md5", md5(newApk))
                    .put("apk_size", newApk.length);
            if (md5(installedApk).equals(r.param("md5"))) {
                result.put("patch_url", base + ".patch").put("patch_md5", md5(patch)).put("patch_size", patch.length);
            }
            return new JSONObject().put("code", 200).put("message", "").put("result", result);
        });
        StubServer.routeRaw("/upgrade/game-" + LATEST_CODE + ".apk", "application/vnd.android.package-archive",
                r -> serve(newApk));
        StubServer.routeRaw("/upgrade/game-" + LATEST_CODE + ".patch", "application/octet-stream", r -> serve(patch));
        StubServer.routeRaw("/stub/upgrade/installed.apk", "application/octet-stream", r -> installedApk);
        StubServer.route("/stub/upgrade/fail", r -> {
            failingDownloads = Integer.parseInt(r.param("count"));
            return new JSONObject().put("code", 200);
        });
    }

    private static byte[] serve(byte[] file) {
        if (failingDownloads > 0) {
            failingDownloads--;
            byte[] damaged = file.clone();
            damaged[0] ^= 1;
            return damaged;
        }
        return file;
    }

    private static byte[] diff(byte[] from, byte[] to) throws Exception {
        File dir = Files.createTempDirectory("upgrade").toFile();
        File src = new File(dir, "old"), target = new File(dir, "new"), out = new File(dir, "patch");
        Files.write(src.toPath(), from);
        Files.write(target.toPath(), to);
        Process p = new ProcessBuilder("xdelta3", "-e", "-f", "-s", src.getPath(), target.getPath(), out.getPath())
                .inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("xdelta3 -e failed");
        byte[] bytes = Files.readAllBytes(out.toPath());
        for (File f : new File[]{src, target, out, dir}) f.delete();
        return bytes;
    }

    private static String md5(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }
}
