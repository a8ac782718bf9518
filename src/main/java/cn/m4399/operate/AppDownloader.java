package cn.m4399.operate;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads the files that web pages offer (AlWebView.setDownloader), one task per URL, and hands
 * a downloaded APK to the installer.
 */
public class AppDownloader {
    /** Status of a package that is installed already. */
    private static final int STATUS_INSTALLED = 0;
    private static final Map<String, DownloadTask> tasks = new HashMap<>();

    public void download(String url) {
        downloadPackage(url, null);
    }

    public void downloadPackage(String url, String pkg) {
        onDownloadStatus(queryTask(url, pkg));
    }

    /**
     * Starts the task unless it runs or its package is installed; installs a finished download.
     * A task installs its APK when its download ends.
     */
    protected void onDownloadStatus(DownloadTask task) {
        int status = task.getStatus();
        if (status == DownloadTask.STATUS_SUCCESSFUL && new File(task.filePath).exists()) {
            ApkUtil.install(new File(task.filePath));
        } else if (status != STATUS_INSTALLED && status != DownloadTask.STATUS_RUNNING) {
            task.start();
        }
    }

    /**
     * The task of the URL, made on first query. Its status is 0 while the package is installed,
     * else that of the download (DownloadTask.STATUS_*).
     */
    public static DownloadTask queryTask(final String url, final String pkg) {
        DownloadTask task = tasks.get(url);
        if (task == null) {
            task = new DownloadTask(new DownloadCallback<Void>() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(long... values) {
                }

                @Override
                public void onFinished(ApiResult<Void> result) {
                    if (result.isSuccess()) {
                        ApkUtil.install(new File(tasks.get(url).filePath));
                    } else {
                        ToastUtil.show(result.getMessage());
                    }
                }
            }) {
                @Override
                public int getStatus() {
                    return pkg != null && PackageUtil.getPackageInfo(pkg) != null ? STATUS_INSTALLED : super.getStatus();
                }
            };
            task.url = url;
            task.filePath = new File(AppContext.get().getExternalCacheDir(),
                    (pkg != null ? pkg : String.valueOf(url.hashCode())) + ".apk").getPath();
            tasks.put(url, task);
        }
        return task;
    }
}
