package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Process;

import java.io.File;

public final class ApkUtil {
    private ApkUtil() {
    }

    /** Hands the APK to the system installer; false when it is missing or no installer starts. */
    public static boolean install(File apk) {
        if (!apk.exists()) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            AppContext.get().startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            Logger.w("start installer for %s failed: %s", apk, e);
            return false;
        }
    }

    /** The game's own application info (its APK is sourceDir); null when unknown. */
    public static ApplicationInfo appInfo() {
        PackageInfo info = PackageUtil.getPackageInfo(AppContext.get().getPackageName());
        return info == null ? null : info.applicationInfo;
    }

    /** Ends the game: finishes the activity and its process. */
    public static void exit(Activity activity) {
        activity.finish();
        Process.killProcess(Process.myPid());
    }
}
