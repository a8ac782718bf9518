package cn.m4399.operate;

/**
 * What a DownloadTask reports, on the main thread.
 */
public interface DownloadCallback<T> {
    void onStart();

    /**
     * @param values the bytes downloaded so far, then the bytes in all (-1 when unknown)
     */
    void onProgress(long... values);

    /**
     * Code 0: downloaded; -1: the file was already there with the right MD5; else a failure.
     */
    void onFinished(ApiResult<T> result);
}
