/*
 * Shows a login web page for LoginManager and turns its outcome into a LoginInfo for
 * LoginManager.onAccountInfoFetched. A URL matching the OAuth callback prefix is intercepted and
 * fetched under a progress dialog. When the answer asks for a captcha, the same URL is retried
 * with it. The page can also start an external OAuth activity through a JavaScript bridge, and
 * that result comes back via onActivityResult to LoginRelay. Going back past the entry page
 * reports a user cancellation.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ApiResult;
import cn.m4399.operate.ApkUtil;
import cn.m4399.operate.AppDownloader;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.DownloadTask;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.StatEvent;
import cn.m4399.operate.ToastUtil;
import cn.m4399.operate.account.verify.CaptchaVerifier;
import cn.m4399.operate.account.verify.VerifyResult;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.webview.PageListener;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.network.HttpRequest;

import java.io.File;

/**
 * Login page shown in a WebView.
 */
public class LoginWebFragment extends HtmlFragment {
    private static final String OAUTH_CALLBACK_URL = "https://m.sdk-api.example/openapi/oauth-callback.html";

    private LoginRelay loginRelay;
    /**
     * Passed to LoginRelay when the page asks for OAuth; it defaults to the OAUTH action when the
     * arguments carry none.
     */
    private String oauthAction;
    /**
     * Created in loginByUrl and dismissed by finishLogin or reportLoginFailed, which are only
     * reached from that request chain, so it is set by then.
     */
    private ProgressDialog progressDialog;

    @Override
    protected boolean prepareArguments() {
        // The relay is created here, before the view exists, so it is ready by the time the page
        // can call the bridge.
        oauthAction = getArguments().getString(LoginRelay.ACTION_OAUTH_KEY, "com.m4399.gamecenter.action.OAUTH");
        loginRelay = new LoginRelay();

        return super.prepareArguments();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The bridge and downloader are attached before setupWebView starts loading, so the entry
        // page already has them.
        webView.addJavascriptInterface(new WechatSupport(), "javaWechatLoginSupport");
        webView.setDownloader(new GameBoxDownloader());

        setupWebView();
    }

    private void setupWebView() {
        // Keeps the base page-loaded handling and adds a stat event with URL, user agent and
        // title.
        webView.load(entryUrl,
                new PageListener() {
                    @Override
                    public void onPageLoaded(String url, String title) {
                        LoginWebFragment.super.onPageLoaded(url, title);

                        new StatEvent().name("login.web.load_url")
                                .url(url)
                                .userAgent(webView.getUserAgent())
                                .content(title)
                                .commit();
                    }
                },
                new UrlInterceptor[]{
                        new UrlInterceptor() {
                            @NonNull
                            @Override
                            public String prefix() {
                                return OAUTH_CALLBACK_URL;
                            }

                            @Override
                            public void intercept(WebView view, String url) {
                                loginByUrl(url);
                            }
                        }
                });
    }

    /**
     * Downloader for links in the page: any URL is downloaded under the game box package name, and
     * status updates choose between a toast, an install attempt or a restart.
     */
    private static class GameBoxDownloader extends AppDownloader {
        @Override
        public void download(String url) {
            super.downloadPackage(url, "com.m4399.gamecenter");
        }

        @Override
        protected void onDownloadStatus(DownloadTask task) {
            // The status comes from a fresh queryTask lookup by URL, not from the task
            // itself.
            switch (AppDownloader.queryTask(task.url, "com.m4399.gamecenter").getStatus()) {
                case 0:
                    Logger.info("game box alreasy download and use it");
                    break;
                case DownloadTask.STATUS_RUNNING:
                    ToastUtil.show(ResUtil.stringId("m4399_download_toast_running"));
                    break;
                case DownloadTask.STATUS_SUCCESSFUL:
                    // Success with the file missing shows the pending toast and restarts the
                    // task; with the file present it tries to install it.
                    if (new File(task.filePath).exists()) {
                        if (ApkUtil.install(new File(task.filePath))) {
                            ToastUtil.show(ResUtil.stringId("m4399_download_toast_success"));
                        } else {
                            ToastUtil.show(ResUtil.stringId("m4399_download_toast_open_file"));
                        }
                    } else {
                        ToastUtil.show(ResUtil.stringId("m4399_download_toast_pending"));
                        task.start();
                    }
                    break;
                default:
                    task.start();
                    ToastUtil.show(ResUtil.stringId("m4399_download_toast_pending"));
                    break;
            }
        }
    }

    /**
     * Native functions exposed to the login page.
     */
    @Keep
    public class WechatSupport {
        /**
         * Bridge methods run when page JavaScript calls them, which the platform does off the UI
         * thread; the three deprecated ones report install state or start a download.
         */
        @Deprecated
        @JavascriptInterface
        public boolean isWechatInstalled() {
            return ActivityUtils.isWechatInstalled();
        }

        @Deprecated
        @JavascriptInterface
        public boolean isGameBoxInstalled() {
            return ActivityUtils.isGameBoxInstalled();
        }

        @Deprecated
        @JavascriptInterface
        public void startDownloadGameBox() {
            // The activity is checked first, and the download is posted to the UI thread because
            // bridge calls arrive on a background thread.
            if (ActivityUtils.isAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AppDownloader().downloadPackage(
                                DeviceEncoder.getInstance().gameBoxInfo().downloadUrl, "com.m4399.gamecenter");
                    }
                });
            }
        }

        @JavascriptInterface
        public void doOauthLogin() {
            // The fragment is passed so the launch can be tied to it; onActivityResult below
            // forwards any result to the relay.
            loginRelay.startLoginActivity(LoginWebFragment.this, oauthAction);
        }

        @JavascriptInterface
        public int getUrlStatus(String url) {
            // Lets the page poll a download's status by URL; the value is the same AppDownloader
            // status that onDownloadStatus switches on.
            return AppDownloader.queryTask(url, "com.m4399.gamecenter").getStatus();
        }
    }

    /**
     * Check the callback url.
     *
     * @param url The callback url
     */
    private void loginByUrl(final String url) {
        // The dialog stays up through any captcha round trips; finishLogin or reportLoginFailed
        // dismiss it.
        progressDialog = new ProgressDialog(getActivity(), ResUtil.stringId("m4399_ope_loading"));
        progressDialog.show();
        // The intercepted URL is requested as is; failures are logged and reported, and successes
        // may still require a captcha.
        HttpRequest.get()
                .url(url)
                .execute(LoginInfo.class, new ResultCallback<LoginInfo>() {
                    @Override
                    public void onResult(ApiResult<LoginInfo> result) {
                        if (!result.isSuccess()) {
                            reportLoginFailed(url, result);
                        } else {
                            handleLoginResult(url, result);
                        }
                    }
                });
    }

    /**
     * Shared by the first request and each captcha retry, so repeated captcha demands keep looping
     * through here.
     */
    private void handleLoginResult(final String url, ApiResult<LoginInfo> result) {
        final LoginInfo info = result.getData();

        if (info.needsVerify()) {
            // The verifier gets an empty uid here, where LoginRelay passes the OAuth uid.
            new CaptchaVerifier().verify(getActivity(), info.verifyInfo, "", new ResultCallback<VerifyResult>() {
                @Override
                public void onResult(ApiResult<VerifyResult> result) {
                    if (result.isSuccess()) {
                        loginWithCaptcha(url, result.getData());
                    } else {
                        // A failed captcha ends the login through finishLogin and returns before
                        // the quick-login flag is cleared.
                        finishLogin(new ApiResult<LoginInfo>(result));
                    }
                }
            });
            return;
        }

        // With no captcha needed, finishLogin dismisses the dialog, closes the page and hands
        // the result to LoginManager, which tells success from failure.
        finishLogin(result);

        // Cleared after the result is handed on, so later startLogin and AuthResultCallback calls
        // skip the quick-login prompt.
        LoginManager.getInstance().clearQuickLoginFlag();
    }

    private void loginWithCaptcha(final String url, VerifyResult verify) {
        // Retries the same callback URL with the captcha added as a query parameter; the answer
        // takes the same success and failure split as loginByUrl.
        HttpRequest.get()
                .url(url)
                .query("captcha", verify.getCaptcha())
                .execute(LoginInfo.class, new ResultCallback<LoginInfo>() {
                    @Override
                    public void onResult(ApiResult<LoginInfo> result) {
                        if (!result.isSuccess()) {
                            reportLoginFailed(url, result);
                        } else {
                            handleLoginResult(url, result);
                        }
                    }
                });
    }

    /**
     * Closes the page before notifying LoginManager, whereas reportLoginFailed notifies first and
     * closes afterwards.
     */
    private void finishLogin(ApiResult<LoginInfo> result) {
        progressDialog.dismiss();

        close();
        LoginManager.getInstance().onAccountInfoFetched(result);
    }

    private void reportLoginFailed(String url, ApiResult<LoginInfo> result) {
        progressDialog.dismiss();

        new StatEvent().name("login.web.calllback")
                .url(url)
                .code(result.getCode())
                .content(result.getMessage())
                .commit();

        LoginManager.getInstance().onAccountInfoFetched(result);
        close();
    }

    @Override
    public boolean onBackPressed() {
        // Back steps through the page history first; when goBack returns false, the page closes
        // and the login is reported as cancelled with code 18.
        if (!webView.goBack(entryUrl)) {
            close();
            LoginManager.getInstance().onAccountInfoFetched(
                    new ApiResult<LoginInfo>(18, false, ResUtil.stringId("m4399_ope_login_failed_user_cancelled")));
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded; the relay drops any whose request code is not its own.
        super.onActivityResult(requestCode, resultCode, data);

        loginRelay.onAuthActivityResult(getActivity(), requestCode, resultCode, data);
    }
}
