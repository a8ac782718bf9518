package cn.m4399.operate.support.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.ResUtil;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.PageListener;

/**
 * A page that shows the web page of its argument "HtmlFragment.KEY_ENTRY_URL", under the title
 * string of "AbsFragment.KEY_FRAGMENT_TITLE" (or the page's own title when there is none).
 * webView and entryUrl are ready before onViewCreated, which loads the entry page.
 */
public class HtmlFragment extends Fragment {
    protected AlWebView webView;
    protected String entryUrl;
    private int titleRes;
    private TextView titleView;

    /**
     * Reads the arguments; false closes the page.
     */
    protected boolean prepareArguments() {
        entryUrl = getArguments().getString("HtmlFragment.KEY_ENTRY_URL");
        titleRes = getArguments().getInt("AbsFragment.KEY_FRAGMENT_TITLE");
        return !TextUtils.isEmpty(entryUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!prepareArguments()) {
            close();
            return null;
        }
        View view = inflater.inflate(ResUtil.layoutId("m4399_ope_support_fragment_html"), container, false);
        webView = (AlWebView) view.findViewById(ResUtil.id("m4399_id_webview"));
        titleView = (TextView) view.findViewById(ResUtil.id("m4399_id_tv_html_title"));
        if (titleRes != 0) {
            titleView.setText(titleRes);
            titleView.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.load(entryUrl, new PageListener() {
            @Override
            public void onPageLoaded(String url, String title) {
                HtmlFragment.this.onPageLoaded(url, title);
            }
        });
    }

    /**
     * Called when a page has loaded; shows its title when the page has no title argument.
     */
    protected void onPageLoaded(String url, String pageTitle) {
        if (titleRes == 0 && !TextUtils.isEmpty(pageTitle)) {
            titleView.setText(pageTitle);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes the page with its activity.
     */
    public void close() {
        getActivity().finish();
    }

    /**
     * Back press of the hosting activity: true when handled here (the web view went back).
     */
    public boolean onBackPressed() {
        return webView.goBack(entryUrl);
    }
}
