/*
 * MD5 digests of text, rendered as lowercase hex.
 */
package cn.m4399.operate;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Digests {
    private Digests() {
    }

    /** Hex MD5 of the UTF-8 text (32 chars). */
    public static String hash(String text) {
        return hex(digest().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required on every Java platform, so the checked exception is turned into an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff makes the byte unsigned, so -1 prints ff and 10 prints 0a.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
