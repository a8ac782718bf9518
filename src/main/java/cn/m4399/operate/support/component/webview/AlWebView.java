package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.AppDownloader;

/**
 * The SDK's web view: JavaScript on, URL interceptors, a page-loaded listener and a downloader for
 * the files that pages offer.
 */
public class AlWebView extends WebView {

    public AlWebView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    /**
     * Loads the url; a link or redirect whose URL starts with an interceptor's prefix goes to that
     * interceptor instead of being loaded.
     */
    public void load(String url, final PageListener listener, final UrlInterceptor... interceptors) {
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                for (UrlInterceptor interceptor : interceptors) {
                    if (url.startsWith(interceptor.prefix())) {
                        interceptor.intercept(view, url);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (listener != null) {
                    listener.onPageLoaded(url, view.getTitle());
                }
            }
        });
        loadUrl(url);
    }

    public void setDownloader(final AppDownloader downloader) {
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                downloader.download(url);
            }
        });
    }

    public String getUserAgent() {
        return getSettings().getUserAgentString();
    }

    /**
     * Goes back one page; false when at the entry page or with no page to go back to.
     */
    public boolean goBack(String entryUrl) {
        if (!canGoBack() || entryUrl != null && entryUrl.equals(getUrl())) {
            return false;
        }
        goBack();
        return true;
    }
}
