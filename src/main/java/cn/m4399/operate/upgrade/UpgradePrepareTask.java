package cn.m4399.operate.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.ApkUtil;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.FileUtil;
import cn.m4399.operate.Md5Util;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;

import java.io.File;

class UpgradePrepareTask extends AsyncTask<Void, Void, ApiResult<UpgradeRecord>> {
    private final UpgradeProgress<UpgradeInfo> progress;

    UpgradePrepareTask(UpgradeProgress<UpgradeInfo> progress) {
        this.progress = progress;
    }

    private static String getSourcePath() {
        ApplicationInfo info = ApkUtil.appInfo();
        return info == null ? null : info.sourceDir;
    }

    /**
     * Choose a temp directory to store the downloaded apk or patch: the external files
     * directory if it has enough space, else the app cache directory.
     */
    private static String chooseTempDir(String apkPath) {
        String targetDir = AppContext.instance().dirName;
        Context ctx = AppContext.context();

        String directory = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Get app files directory in sdcard.
            File externalFilesDir = ctx.getExternalFilesDir(null);
            if (externalFilesDir != null && externalFilesDir.exists()) {
                StatFs stat = new StatFs(externalFilesDir.getPath());
                long blockSize = stat.getBlockSize() >> 10;
                long blockCount = stat.getAvailableBlocks() >> 10;
                // Available size in sdcard, in MB
                long available = (blockCount * blockSize);

                // MB
                long need = new File(apkPath).length() >> 20;
                // The space should be 1.5x greater than apk file size.
                if (available > 1.5 * need) {
                    directory = externalFilesDir.getAbsolutePath() + File.separator + targetDir;
                }
            }
        }

        // If there is no sdcard or its available size is not enough, use the cache directory of applications.
        if (TextUtils.isEmpty(directory)) {
            directory = ctx.getCacheDir().getAbsolutePath() + File.separator + targetDir;
            FileUtil.createDir(directory);
            FileUtil.makeAccessible(directory);
        }

        return directory;
    }

    @Override
    protected void onPreExecute() {
        progress.onStart();
    }

    @Override
    protected void onPostExecute(ApiResult<UpgradeRecord> result) {
        progress.onFinished(result.code(), result.message(), result.data());
    }

    @Override
    protected ApiResult<UpgradeRecord> doInBackground(Void... voids) {
        String source = getSourcePath();
        if (source == null) {
            return new ApiResult<UpgradeRecord>(
                    3, false, ResUtil.string("m4399_ope_upd_check_source_error")
            );
        }

        String targetDir = chooseTempDir(source);
        String sourceMd5 = Md5Util.md5(new File(source));

        return UpgradeChecker.request(source, sourceMd5, targetDir);
    }
}
