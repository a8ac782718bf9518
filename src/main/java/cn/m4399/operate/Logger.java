/*
 * Writes every level through one helper that prints under a fixed tag; the short and long names of
 * a level (d, debug, log; w, warn; e, error) all run the same code.
 */
package cn.m4399.operate;

import android.util.Log;

/**
 * The SDK's log, under one tag. A message with arguments is a String.format pattern.
 */
public final class Logger {
    private static final String TAG = "m4399.operate";

    private Logger() {
    }

    private static void print(int priority, String fmt, Object... args) {
        // With no arguments the text is printed as is, so a message holding a percent sign never
        // reaches String.format and cannot throw there.
        Log.println(priority, TAG, args.length == 0 ? fmt : String.format(fmt, args));
    }

    public static void d(String fmt, Object... args) {
        print(Log.DEBUG, fmt, args);
    }

    public static void debug(String fmt, Object... args) { d(fmt, args); }

    public static void log(String fmt, Object... args) { d(fmt, args); }

    public static void info(String fmt, Object... args) {
        print(Log.INFO, fmt, args);
    }

    public static void w(String fmt, Object... args) {
        print(Log.WARN, fmt, args);
    }

    public static void warn(String fmt, Object... args) { w(fmt, args); }

    public static void e(String fmt, Object... args) {
        print(Log.ERROR, fmt, args);
    }

    public static void error(String fmt, Object... args) { e(fmt, args); }
}
