package cn.m4399.operate.support.component.webview;

/**
 * Told when a page of the web view has finished loading.
 */
public interface PageListener {
    void onPageLoaded(String url, String title);
}
