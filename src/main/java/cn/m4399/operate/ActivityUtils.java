/*
 * Static helpers that tell whether an activity can still be used and whether a package is
 * installed, either through PackageUtil's package info or by asking the package manager which
 * activities answer an intent.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;

public final class ActivityUtils {
    private static final String GAME_BOX_PACKAGE = "com.m4399.gamecenter";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    private ActivityUtils() {
    }

    /** The activity exists and is neither finishing nor destroyed. */
    public static boolean isAlive(Activity activity) {
        // A null activity gives false before any call is made on it.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isAvailable(Activity activity) { return isAlive(activity); }

    public static boolean isGameBoxInstalled() {
        return PackageUtil.getPackageInfo(GAME_BOX_PACKAGE) != null;
    }

    public static boolean isWechatInstalled() {
        return PackageUtil.getPackageInfo(WECHAT_PACKAGE) != null;
    }

    /** An activity of the package answers the action. */
    public static boolean isInstalled(String action, String pkg) {
        Intent intent = new Intent(action).setPackage(pkg);
        // An empty match list means the package is absent or has no activity for the action.
        return !AppContext.get().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
