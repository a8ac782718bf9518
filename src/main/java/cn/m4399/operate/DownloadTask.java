/*
 * Downloads one URL into a file off the main thread: executeOnExecutor stores url, path and MD5,
 * marks the task running, calls onStart on the calling thread, then runs download() on the
 * executor. download() returns early when the file already has the expected MD5; otherwise it
 * streams the body into the file and verifies it. Progress and the final result are both posted to
 * one main-thread handler, so every progress report runs before onFinished.
 */
package cn.m4399.operate;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Downloads a URL into a file on an executor, checks the file's MD5 when one is given, and reports
 * start, progress and result to its callback on the main thread. Not an AsyncTask, so that
 * getStatus() can give the int status (the values of DownloadManager's STATUS_*).
 */
public class DownloadTask {
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_SUCCESSFUL = 8;
    private static final int STATUS_FAILED = 16;
    private static final int TIMEOUT_MS = 15000;
    private static final long PROGRESS_INTERVAL_MS = 200;

    public String url;
    public String filePath;
    private String md5;
    /**
     * Volatile so that a getStatus call on any thread sees the writes made from the starting
     * thread and from the main thread.
     */
    private volatile int status = STATUS_PENDING;
    private final DownloadCallback<Void> callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DownloadTask(DownloadCallback<Void> callback) {
        this.callback = callback;
    }

    public int getStatus() {
        return status;
    }

    /** Downloads url into filePath (again), on the thread pool. */
    public void start() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, filePath, md5);
    }

    /** Downloads url into dest; md5, when given, is the file's expected MD5. */
    public void executeOnExecutor(Executor executor, String url, String dest, String md5) {
        this.url = url;
        this.filePath = dest;
        this.md5 = md5;
        status = STATUS_RUNNING;
        callback.onStart();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final ApiResult<Void> result = download();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Set before onFinished so the callback already reads SUCCESSFUL or
                        // FAILED; the -1 "already there" result counts as success.
                        status = result.isSuccess() ? STATUS_SUCCESSFUL : STATUS_FAILED;
                        callback.onFinished(result);
                    }
                });
            }
        });
    }

    private ApiResult<Void> download() {
        File file = new File(filePath);
        // A missing or unreadable file gives a null hash, which never matches, so the download
        // goes ahead.
        if (!TextUtils.isEmpty(md5) && md5.equalsIgnoreCase(Md5Util.md5(file))) {
            return new ApiResult<>(-1, true, "");
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            // This is -1 when the length is unknown; done then never equals total, and only the
            // time gate sends reports.
            final long total = conn.getContentLength();
            long done = 0;
            long lastReport = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk always reports. For example, with
                    // total 20000 and chunks of 8192, 8192 and 3616 arriving within 200 ms,
                    // reports go out at 8192 and 20000 only.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS || done == total) {
                        lastReport = now;
                        publish(done, total);
                    }
                }
            }
            conn.disconnect();
        } catch (IOException e) {
            Logger.w("download %s failed: %s", url, e);
            return new ApiResult<>(1, false, ResUtil.stringId("m4399_download_error_io"));
        }
        // Hashed after the streams close, so the whole written file is checked; a mismatch gives
        // code 2 and leaves the file in place.
        if (!TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(Md5Util.md5(file))) {
            return new ApiResult<>(2, false, ResUtil.stringId("m4399_download_error_md5"));
        }
        return new ApiResult<>(0, true, "");
    }

    private void publish(final long done, final long total) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(done, total);
            }
        });
    }
}
