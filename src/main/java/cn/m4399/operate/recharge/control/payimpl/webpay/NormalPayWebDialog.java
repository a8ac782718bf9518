/*
 * Shows a payment page full screen in a WebView inside a dialog fragment and turns page navigation
 * into payment outcomes. newInstance stores the url and pay type as arguments, and onCreateView
 * inflates the layout, shows a progress dialog and loads the url. PayWebViewClient inspects each
 * page start: some urls deliver a result or hand the url to the callback and then close the
 * dialog, and load errors are reported to EventReporter and fail the payment. The callback, the
 * closed flag and the progress dialog are shared with PayKeyListener and CancelConfirmListener.
 * setCallback must run before the page loads, because no callback call checks for null.
 */
package cn.m4399.operate.recharge.control.payimpl.webpay;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.WebPayCallback;
import cn.m4399.operate.ScreenUtil;
import cn.m4399.operate.Logger;
import cn.m4399.operate.TextUtil;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.recharge.model.PayResult;
import com.loopj.android.http.RequestParams;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.EventReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class NormalPayWebDialog extends DialogFragment {
    private View rootView;
    /**
     * Receives every outcome of this dialog: a result, a display url, or leaving.
     */
    WebPayCallback callback;
    /**
     * Set once the dialog has closed itself or the user has confirmed leaving. onCancel then skips
     * onLeave, and the back key is no longer intercepted.
     */
    boolean closed = false;
    /**
     * Created only when an activity is attached, and nulled by closeWebView, so each use checks
     * for null.
     */
    private ProgressDialog progressDialog;

    private class PayWebViewClient extends WebViewClient {
        /**
         * Tears the dialog down in one place. The progress dialog is nulled so that later page
         * callbacks skip it, and closed is set last so that onCancel reports no leave.
         */
        private void closeWebView(WebView webView) {
            webView.stopLoading();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            dismiss();
            closed = true;
        }

        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            Logger.info("onPageStarted: " + url);
            // Order matters: the closed check comes first, and "pay_info_display.php" is tested
            // before "ac=display", so a url containing both yields CODE_SYSTEM_ABNORMAL.
            if (closed) {
                closeWebView(webView);
            } else if (urlContains(url, "pay_info_display.php")) {
                callback.onResult(PayResult.CODE_SYSTEM_ABNORMAL, PayResult.resultMessage(PayResult.CODE_SYSTEM_ABNORMAL));
                closeWebView(webView);
            } else if (urlContains(url, "ac=display")) {
                callback.onDisplayUrl(url);
                closeWebView(webView);
            } else if (progressDialog != null) {
                progressDialog.show();
            }
        }

        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // setupWebView starts the view INVISIBLE, and it is revealed only after the first page
            // finishes loading.
            webView.setVisibility(View.VISIBLE);
            if (progressDialog != null)
                progressDialog.hide();
            webView.requestFocus();
        }

        /**
         * Reports the certificate error, then leaves the decision to the default handler. The user
         * sees an alert with only a dismiss button, and no result is sent to the callback.
         */
        public void onReceivedSslError(final WebView webView, final SslErrorHandler sslErrorHandler, SslError sslError) {
            JSONObject response = new JSONObject();
            try {
                response.put("url", webView.getUrl());
                RequestParams requestParams = new RequestParams();
                if (sslError != null) {
                    requestParams.put("errorResponse", sslError.toString());
                }
                response.put("response", requestParams.toString());
                // The event key embeds the pay type argument; for example, id 5 gives
                // "pay.third.5.load_url".
                EventReporter.report(String.format("pay.third.%s.load_url", getArguments().getInt("id") + ""), response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            super.onReceivedSslError(webView, sslErrorHandler, sslError);
            AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
            builder.setTitle(ResUtil.getString(ResUtil.stringId("m4399_ope_ssl_error")));
            builder.setMessage(ResUtil.getString(ResUtil.stringId("m4399_ope_ssl_error_code")));
            builder.setNegativeButton(ResUtil.getString(ResUtil.stringId("m4399_ope_cancel")), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
        }

        /**
         * Any load error fails the payment with CODE_PAY_FAILED_ONLINE and closes the dialog. The
         * event report comes first, so it is sent even when the close follows immediately.
         */
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            JSONObject response = new JSONObject();
            try {
                response.put("url", failingUrl);
                RequestParams requestParams = new RequestParams();
                if (description != null) {
                    requestParams.put("errorResponse", description);
                }
                requestParams.put("statusCode", errorCode);
                response.put("response", requestParams.toString());
                EventReporter.report(String.format("pay.third.%s.load_url", getArguments().getInt("id") + ""), response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onResult(PayResult.CODE_PAY_FAILED_ONLINE, ResUtil.getString(ResUtil.stringId("m4399_rec_result_error_load_wap")));
            closeWebView(webView);
        }
    }

    /**
     * Arguments survive fragment recreation: "url" is loaded by setupWebView, and "id" names the
     * reporting events.
     */
    public static NormalPayWebDialog newInstance(boolean cardType, String url, int payType) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("card_type", cardType);
        bundle.putString("url", url);
        bundle.putInt("id", payType);

        NormalPayWebDialog payWebDialog = new NormalPayWebDialog();
        payWebDialog.setArguments(bundle);
        return payWebDialog;
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void setupWebView() {
        WebSettings settings;
        WebView webView = (WebView) rootView.findViewById(ResUtil.viewId("pay_webview"));
        settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        // SDK levels above 20 (API 21 and later) are the ones that provide setMixedContentMode.
        if (Build.VERSION.SDK_INT > 20) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new PayWebViewClient());
        webView.setVisibility(View.INVISIBLE);
        webView.loadUrl(getArguments().getString("url"));
    }

    private boolean urlContains(String url, String part) {
        return TextUtil.contains(url, part);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // When ScreenUtil.isInvalid is true, the default view is returned, so no web view is set
        // up and no key listener is installed.
        if (ScreenUtil.isInvalid(getActivity())) {
            return super.onCreateView(layoutInflater, viewGroup, bundle);
        }
        rootView = layoutInflater.inflate(ResUtil.layoutId("m4399_rec_page_pay_web"), viewGroup, false);
        if (getActivity() != null) {
            // Created before setupWebView so that the first onPageStarted can show it.
            progressDialog = new ProgressDialog(getActivity(), ResUtil.stringId("m4399_rec_on_opening_web"));
            progressDialog.show();
        }
        setupWebView();
        // Routes the back key through a confirmation prompt instead of letting it cancel the
        // dialog directly.
        getDialog().setOnKeyListener(new PayKeyListener(this));
        return rootView;
    }

    /**
     * Called when the dialog is cancelled. A leave is reported only if the dialog was not closed
     * by its own logic.
     */
    public void onCancel(final DialogInterface dialogInterface) {
        if (!closed) {
            callback.onLeave();
        }
    }

    public void onDestroyView() {
        super.onDestroyView();
        // The progress dialog may still be showing if the view is destroyed before a page
        // finishes.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void setCallback(WebPayCallback callback) {
        this.callback = callback;
    }
}
