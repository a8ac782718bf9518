package cn.m4399.operate.support.component.webview;

import android.support.annotation.NonNull;
import android.webkit.WebView;

/**
 * Handles, instead of the web view, the URLs that start with its prefix.
 */
public interface UrlInterceptor {
    @NonNull
    String prefix();

    void intercept(WebView view, String url);
}
