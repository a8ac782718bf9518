/*
 * Reports whether an activity can no longer be used, as the negation of ActivityUtils.isAlive;
 * both methods give the same answer.
 */
package cn.m4399.operate;

import android.app.Activity;

public final class ScreenUtil {
    private ScreenUtil() {
    }

    /** The activity is gone, finishing or destroyed. */
    public static boolean isInvalid(Activity activity) {
        return !ActivityUtils.isAlive(activity);
    }

    public static boolean isActivityInvalid(Activity activity) { return isInvalid(activity); }
}
