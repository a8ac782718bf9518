/*
 * Shows a web-page verification in a full-screen HtmlDialog and exposes a JavaScript bridge to the
 * page. The page reports its outcome as JSON through the bridge. A pass becomes a VerifyResult
 * with rid, pass flag, ab id and type, and is sent as a success. Every other close runs through
 * dismiss, which reports a cancellation. Errors from the page are only logged and toasted, and the
 * dialog stays open.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ToastUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class SmVerifyDialog extends HtmlDialog {
    protected final ResultCallback<VerifyResult> callback;
    private final String abId;

    public SmVerifyDialog(@NonNull Context context, String staticUrl, String abId,
            ResultCallback<VerifyResult> callback) {
        super(context, staticUrl, 0,
                new AbsDialog.Options().titleBar(true)
                        .title(ResUtil.stringId("m4399_ope_verify_dialog_title"))
                        .width(WindowManager.LayoutParams.MATCH_PARENT)
                        .theme(ResUtil.styleId("m4399.Operate.Theme.Dialog.Fullscreen"))
                        .layout(ResUtil.layoutId("m4399_ope_support_fragment_html")));
        this.abId = abId;
        this.callback = callback;
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The page's script reaches the bridge methods under this name.
        addJavascriptInterface(new SmJsInterface(), "SmJsInterface");
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Any close that goes through this override is reported as a cancellation after the dialog
        // has gone.
        callback.onResult(BaseVerifyDialog.cancelled());
    }

    @Keep
    private class SmJsInterface {
        private static final String VERIFY_TYPE = "2";

        @JavascriptInterface
        public void onSuccess(String msg) {
            try {
                JSONObject obj = new JSONObject(msg);
                // When pass is false or missing, nothing happens and the dialog stays open.
                if (obj.optBoolean("pass")) {
                    VerifyResult result
                            = new VerifyResult().put("rid", obj.optString("rid"))
                            .put("pass", String.valueOf(obj.optBoolean("pass")))
                            .put("ab_id", abId)
                            .put("type", VERIFY_TYPE);
                    callback.onResult(new ApiResult<VerifyResult>(ApiResult.CODE_SUCCESS,
                            result));
                    // bypasses this dialog's dismiss(), which reports a cancellation
                    SmVerifyDialog.super.dismiss();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(ResUtil.stringId("m4399_login_volley_parse_error"));
            }
        }

        @JavascriptInterface
        public void onError(String code, String message) {
            Logger.e("******> validate failed: %s, %s", code, message);
            ToastUtil.show(message);
        }
    }
}
