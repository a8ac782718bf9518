/*
 * Shows the anti-addiction dialog's HTML text, an optional web page and an optional link. The
 * chained setters only store values; initData reads them when it fills the views, so values must
 * be set before initData runs. dispatchTouchEvent lets a listener observe every touch without
 * taking it from the dialog.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * The anti-addiction dialog: its text, the page of its URL (layout m4399_ope_aga_addiction; the
 * layout m4399_ope_aga_addiction_pay has none), a link and the buttons of its Options.
 */
class AddictionDialog extends AbsDialog {
    private String content;
    private String url;
    private String linkText;
    private View.OnClickListener linkListener;
    private TouchListener touchListener;

    AddictionDialog(Activity activity, AbsDialog.Options options) {
        super(activity, options);
    }

    AddictionDialog setContent(String content) {
        this.content = content;
        return this;
    }

    AddictionDialog setUrl(String url) {
        this.url = url;
        return this;
    }

    AddictionDialog setLinkText(String linkText) {
        this.linkText = linkText;
        return this;
    }

    AddictionDialog setLinkListener(View.OnClickListener linkListener) {
        this.linkListener = linkListener;
        return this;
    }

    AddictionDialog setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
        return this;
    }

    @Override
    protected void initData() {
        // The content is parsed as HTML, so its markup is rendered rather than shown as text.
        setViewText(ResUtil.id("m4399_ope_id_tv_anti_content"), Html.fromHtml(content));
        // With a null or empty URL, the web view is neither looked up nor loaded.
        if (!TextUtils.isEmpty(url)) {
            ((AlWebView) findViewById(ResUtil.id("m4399_ope_id_wv_anti_page"))).load(url, null);
        }
        TextView link = (TextView) findViewById(ResUtil.id("m4399_ope_id_tv_anti_link"));
        link.setText(linkText);
        // A null or empty link text hides the link; its listener is still set.
        link.setVisibility(TextUtils.isEmpty(linkText) ? View.GONE : View.VISIBLE);
        link.setOnClickListener(linkListener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener only observes. The return value always comes from super, so dispatch goes
        // on unchanged.
        if (touchListener != null) {
            touchListener.onTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
