package cn.m4399.operate.upgrade;

import android.text.TextUtils;

import cn.m4399.operate.Md5Util;
import cn.m4399.operate.UpgradeInfo;

import java.io.File;

/**
 * An upgrade together with its files on this device: the installed APK it starts from, and the
 * downloaded APK or patch (the patch is named like the APK plus ".patch", and merges into the APK).
 */
public class UpgradeRecord extends UpgradeInfo {
    private String sourceApk;
    private String targetDir;
    private boolean apkReady;
    private boolean patchReady;

    /** Takes over a file that an earlier download left complete (its MD5 matches). */
    void prepare(String sourceApk, String targetDir) {
        this.sourceApk = sourceApk;
        this.targetDir = targetDir;
        apkReady = apkMd5.equalsIgnoreCase(Md5Util.md5(new File(apkPath())));
        patchReady = !apkReady && hasPatch() && patchMd5.equalsIgnoreCase(Md5Util.md5(new File(apkPath() + ".patch")));
    }

    private String apkPath() {
        return targetDir + File.separator + "upgrade-" + versionCode + ".apk";
    }

    /** The file to download, or the one downloaded: the patch until it is merged, else the APK. */
    public String tempFilePath() {
        return hasPatch() && !apkReady ? apkPath() + ".patch" : apkPath();
    }

    public void onDownloaded() {
        if (hasPatch()) {
            patchReady = true;
        } else {
            apkReady = true;
        }
    }

    public void onPatchMerged() {
        apkReady = true;
    }

    public boolean havePreparedFile() {
        return apkReady || patchReady;
    }

    public boolean apkReady() {
        return apkReady;
    }

    public boolean patchReady() {
        return patchReady;
    }

    public String sourceApkPath() {
        return sourceApk;
    }

    public boolean hasPatch() {
        return !TextUtils.isEmpty(patchUrl);
    }

    public String patchUrl() {
        return patchUrl;
    }

    public String patchMd5() {
        return patchMd5;
    }

    public String apkUrl() {
        return apkUrl;
    }

    public String apkMd5() {
        return apkMd5;
    }

    public long apkSizeByte() {
        return apkSize;
    }

    public long patchSizeByte() {
        return patchSize;
    }

    /** The size of what is downloaded. */
    public long upgradeSize() {
        return hasPatch() ? patchSize : apkSize;
    }

    public boolean isCompel() {
        return compel;
    }

    public String apkVersionName() {
        return versionName;
    }

    public String upgradeMsg() {
        return message;
    }

    /** Release time, in milliseconds. */
    public long dateline() {
        return dateline * 1000;
    }
}
