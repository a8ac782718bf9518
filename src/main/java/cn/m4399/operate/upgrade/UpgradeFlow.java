/*
 * Static entry points for the upgrade feature: checking, showing the dialog, fetching fresh
 * upgrade info, downloading and installing. A download writes either the patch or the full apk,
 * with its md5, into the record's temp file, and on success the record is marked downloaded.
 * Installing then either opens the installer on that file or runs TaskMerge on a patch, with the
 * installed apk as source. The record is marked merged when the merge reports state 5.
 */
package cn.m4399.operate.upgrade;

import android.content.DialogInterface;
import android.os.AsyncTask;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.ApkUtil;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.DownloadCallback;
import cn.m4399.operate.DownloadTask;
import cn.m4399.operate.FileUtil;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;

import java.io.File;

public class UpgradeFlow {
    /**
     * Divisor for showing byte counts in MB; it is a float so that the divisions keep decimals.
     */
    final static float BYTES_PER_MB = 1024f * 1024f;

    public static void checkUpgrade(ResultCallback<UpgradeRecord> callback) {
        new UpgradeChecker().check(callback);
    }

    public static void showDialog(UpgradeRecord upgrade, DialogInterface.OnDismissListener dismissListener) {
        UpgradeDialog dialog = new UpgradeDialog(DeviceEncoder.instance().activity(), upgrade);
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    public static void fetchUpgradeInfo(final UpgradeProgress<UpgradeInfo> progress) {
        UpgradePrepareTask prepareTask = new UpgradePrepareTask(progress);
        // Runs on the shared thread pool rather than the default serial executor, so it does not
        // queue behind other AsyncTasks.
        prepareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void downloadUpdate(final UpgradeRecord upgrade, final UpgradeProgress<Void> progress) {
        final String tempZip = upgrade.tempFilePath();

        DownloadTask task = new DownloadTask(new DownloadCallback<Void>() {
            @Override
            public void onStart() {
                progress.onStart();
            }

            @Override
            public void onProgress(long... values) {
                progress.onProgress(values);
            }

            @Override
            public void onFinished(ApiResult<Void> result) {
                int code = result.code();
                progress.onFinished(code, result.message(), result.data());
                // The listener is told first and the record is marked downloaded right after;
                // codes 0 and -1 both count as a completed download.
                if (code == 0 || code == -1) {
                    upgrade.onDownloaded();
                }
            }
        });

        // If the temp file cannot be created, the task never starts and the listener gets code 3
        // without a prior onStart.
        if (!FileUtil.createFile(tempZip)) {
            progress.onFinished(3, ResUtil.getString(ResUtil.string("m4399_download_error_io")), null);
            return;
        }

        FileUtil.makeAccessible(tempZip);
        // Patch and full apk go to the same temp path, each with its own md5 passed to the
        // download task.
        if (upgrade.hasPatch()) {
            task.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    upgrade.patchUrl(), tempZip, upgrade.patchMd5()
            );
        } else {
            task.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    upgrade.apkUrl(), tempZip, upgrade.apkMd5()
            );
        }
    }

    public static void installUpdate(final UpgradeRecord upgradeInfo, final UpgradeProgress<Void> progress) {
        // A ready apk is checked before a ready patch; with neither, code 3 is reported.
        if (upgradeInfo.apkReady()) {
            /* Already had apk package, install it directly. */
            progress.onProgress(5L);
            if (!ApkUtil.install(new File(upgradeInfo.tempFilePath()))) {
                progress.onFinished(3, ResUtil.getString(ResUtil.string("m4399_ope_upd_error_launch_apk_installer")), null);
            }
        } else if (upgradeInfo.patchReady()) {
            /* Had patch package, merge it. */
            TaskMerge merge = new TaskMerge(new UpgradeProgress<Void>() {
                @Override
                public void onStart() {
                    progress.onStart();
                }

                @Override
                public void onProgress(long... values) {
                    progress.onProgress(values);
                    // TaskMerge sends state 5 only after a successful merge, right before the
                    // installer is launched.
                    if (values[0] == 5L) {
                        upgradeInfo.onPatchMerged();
                    }
                }

                @Override
                public void onFinished(int code, String message, Void unused) {
                    progress.onFinished(code, message, null);
                }
            });

            // Argument order matters: TaskMerge reads the installed apk first and the patch
            // second.
            merge.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    upgradeInfo.sourceApkPath(), upgradeInfo.tempFilePath()
            );
        } else {
            progress.onFinished(3, ResUtil.getString(ResUtil.string("m4399_ope_upd_error_no_file")), null);
        }
    }
}
