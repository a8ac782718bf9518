package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

/**
 * The main-thread handler of a web pay.
 */
public class WebPayHandler extends Handler {
    public WebPayHandler() {
        super(Looper.getMainLooper());
    }
}
