/*
 * Rebuilds a full apk on a worker thread by applying a binary patch to the installed apk through a
 * native routine, then launches the installer on the result. It is run as execute(oldApk, patch).
 * The listener gets state 4 before the work starts and state 5 on success. Failures go to
 * onFinished with code 1 for file access, 2 for the native merge or 3 for a failed installer
 * launch.
 */
package cn.m4399.operate.upgrade;

import android.os.AsyncTask;
import android.support.annotation.Keep;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.ApkUtil;
import cn.m4399.operate.FileUtil;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.UpgradeProgress;

import java.io.File;

class TaskMerge extends AsyncTask<String, Void, ApiResult<Void>> {
    UpgradeProgress<Void> progress;
    private String mergedApkPath;

    public TaskMerge(UpgradeProgress<Void> progress) {
        this.progress = progress;
    }

    /**
     * Kept from shrinking so that the native binding by name still resolves. A return of 0 means
     * success and any other value is a merge failure. The static block loads the library when the
     * class is first loaded.
     */
    @Keep
    public static native int applyPatch(String patchPath, String oldApk, String newApk);
    static { System.loadLibrary("xdelta3patch"); }

    @Override
    protected ApiResult<Void> doInBackground(String... params) {
        String oldApk = params[0];
        String patchPath = params[1];

        if (!FileUtil.exists(patchPath) || !FileUtil.exists(oldApk)) {
            return new ApiResult<>(1, false, ResUtil.string("m4399_ope_upd_error_file_access"));
        }

        // The merged apk is written next to the patch, without its extension.
        mergedApkPath = patchPath.replace(".patch", "");
        // Any leftover output from an earlier run is removed before a fresh empty file is created
        // for the native step.
        FileUtil.delete(mergedApkPath);
        if (!FileUtil.createFile(mergedApkPath)) {
            return new ApiResult<>(1, false, ResUtil.string("m4399_ope_upd_error_merge_io"));
        }

        FileUtil.makeAccessible(mergedApkPath);

        Logger.debug("%s, %s, %s", patchPath, oldApk, mergedApkPath);

        return applyPatch(patchPath, oldApk, mergedApkPath) == 0 ? ApiResult.SUCCESS
                : new ApiResult<>(2, false, ResUtil.string("m4399_ope_upd_error_merge_xdelta3"));
    }

    @Override
    protected void onPreExecute() {
        if (progress != null) {
            progress.onProgress(4L);
        }
    }

    @Override
    protected void onPostExecute(ApiResult<Void> result) {
        if (progress != null) {
            if (result.isSuccess()) {
                progress.onProgress(5L);
                // State 5 is sent before the installer is opened, and the merged file is kept even
                // if the launch fails, which is reported with code 3.
                if (!ApkUtil.install(new File(mergedApkPath))) {
                    progress.onFinished(3, ResUtil.getString(ResUtil.string("m4399_ope_upd_error_launch_apk_installer")), null);
                }

                return;
            }

            progress.onFinished(result.code(), result.message(), null);
            // On failure the output file is removed after the listener has been told.
            FileUtil.delete(mergedApkPath);
        } else {
            Logger.warn("Patch merge finished, bug progress listener is null");
        }
    }
}
