/*
 * Hosts a web page and exposes an "android" object to its JavaScript. Through it the page can read
 * the encoded device and ask to finish. Finishing refreshes authentication and reports the outcome
 * either to a registered listener, once, or by broadcasting the close action that AlCloseDialog
 * instances listen for.
 */
package cn.m4399.operate.realname.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.AuthSession;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.app.HtmlFragment;

public class ForeignFragment extends HtmlFragment {

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    // Added before the base class setup runs, because WebView exposes an injected object only to
    // pages loaded after it was added.
    webView.addJavascriptInterface(new ForeignJsInterface(), "android");
    super.onViewCreated(view, savedInstanceState);
  }

  @Keep
  private class ForeignJsInterface {
    @JavascriptInterface
    public String device() {
      return DeviceEncoder.instance().encode();
    }

    @JavascriptInterface
    public void finishActivity(String callback) {
      DeviceEncoder.instance().requestAuth(false, new ResultCallback<AuthSession>() {
        @Override
        public void onResult(ApiResult<AuthSession> result) {
          OperateCenter.NameAuthSuccessListener listener = DeviceEncoder.instance().getNameAuthListener();
          if (listener != null) {
            if (result.isSuccess()) {
              listener.onAuthSuccess(result.getData().authResult);
            } else {
              listener.onCancel();
            }
            // Cleared after use, so the listener is notified only once.
            DeviceEncoder.instance().setNameAuthListener(null);
          } else {
            // Closes dialogs such as NameAuthDialog.
            LocalBroadcastManager.getInstance(AppContext.get())
                .sendBroadcast(new Intent("close.secondary.dialog"));
          }
        }
      });

      // Runs right after the request starts and does not wait for its result.
      close();
    }
  }
}
