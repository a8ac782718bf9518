/*
 * Parses a trimmed integer and falls back to the default for null or non-numeric text; for
 * example, " 42 " gives 42 and "4.2" gives the default.
 */
package cn.m4399.operate;

public final class Numbers {
    private Numbers() {
    }

    public static int parseInt(String s, int defaultValue) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }
}
