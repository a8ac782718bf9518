package cn.m4399.operate.support.app;

import android.content.Context;

import cn.m4399.operate.ResUtil;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * A dialog showing a web page; its Options layout holds the web view
 * (m4399_ope_support_fragment_html). The page is loaded when the dialog is first shown, after
 * initViews, so JS objects added there reach it.
 */
public class HtmlDialog extends AbsDialog {
    private final String url;
    protected AlWebView webView;

    /**
     * @param height unused: every caller passes 0 and the theme sets the height
     */
    public HtmlDialog(Context context, String url, int height, Options options) {
        super(context, options);
        this.url = url;
    }

    @Override
    protected void initViews() {
        webView = (AlWebView) findViewById(ResUtil.id("m4399_id_webview"));
    }

    @Override
    protected void initData() {
        webView.load(url, null);
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }
}
