package cn.m4399.operate;

/**
 * Reports the steps of an upgrade (check, download, merge, install) on the main thread.
 */
public abstract class UpgradeProgress<T> {
    public abstract void onStart();

    /**
     * @param values downloaded bytes and total bytes, or one install state (4 merging, 5 ready)
     */
    public void onProgress(long... values) {
    }

    public abstract void onFinished(int code, String message, T data);
}
