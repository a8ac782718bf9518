package cn.m4399.operate;

public final class TextUtil {
    private TextUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** The string, or "" for null. */
    public static String safeString(String s) {
        return s == null ? "" : s;
    }

    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    /** The text after the first "from" up to the next "to" (or the end); null when "from" is absent. */
    public static String between(String src, String from, String to) {
        if (src == null) {
            return null;
        }
        int start = src.indexOf(from);
        if (start < 0) {
            return null;
        }
        start += from.length();
        int end = src.indexOf(to, start);
        return end < 0 ? src.substring(start) : src.substring(start, end);
    }
}
