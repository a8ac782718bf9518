package cn.m4399.operate;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class PackageUtil {
    private PackageUtil() {
    }

    /** The installed package's info; null when it is not installed. */
    public static PackageInfo getPackageInfo(String pkg) {
        try {
            return AppContext.get().getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
