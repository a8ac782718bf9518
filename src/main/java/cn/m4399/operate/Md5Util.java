/*
 * Hashes a file in 8 KB chunks with the digest from Digests and returns Digests' hex form. Any
 * read failure, a missing file included, is logged and gives null, which DownloadTask treats as no
 * match.
 */
package cn.m4399.operate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public final class Md5Util {
    private Md5Util() {
    }

    /** Hex MD5 of the file's bytes; null when it cannot be read. */
    public static String md5(File file) {
        MessageDigest md = Digests.digest();
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
        } catch (IOException e) {
            Logger.w("md5 of %s failed: %s", file, e);
            return null;
        }
        return Digests.hex(md.digest());
    }
}
