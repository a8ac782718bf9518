/*
 * Posts to a single label endpoint with the session state, the encoded device and a key that tells
 * the two requests apart. One request asks for the authentication form, which is parsed into
 * AuthInfo. The other asks for the cancel prompt, which is parsed into CancelResult. Results reach
 * the caller only through the given callback.
 */
package cn.m4399.operate.realname.auth;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ToastUtil;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.ResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AuthLabelApi {

  private static final String LABEL_INDEX_URL = "https://m.sdkapi"
      + ".example/openapiv2/label-index.html";

  public static void requestLabels(ResultCallback<AuthInfo> callback) {
    // When name authentication is off for the session, no request is sent. The user sees a
    // warning, and the callback gets a failed result at once.
    if (!DeviceEncoder.instance().getSession().nameAuthEnabled) {
      ToastUtil.show(ResUtil.getString(ResUtil.getStringId("m4399_ope_name_auth_warn")));
      callback.onResult(new ApiResult<AuthInfo>(3, false, "failed"));
      return;
    }

    Map<String, Object> toPost = new HashMap<>();
    toPost.put("state", DeviceEncoder.instance().getSession().state);
    toPost.put("device", DeviceEncoder.instance().encode());
    toPost.put("key", "sdk_smrz_window");
    HttpRequest.post().url(LABEL_INDEX_URL).params(toPost)
        .execute(AuthInfo.class, callback);
  }

  static void requestCancel(ResultCallback<CancelResult> callback) {
    Map<String, Object> toPost = new HashMap<>();
    toPost.put("state", DeviceEncoder.instance().getSession().state);
    toPost.put("device", DeviceEncoder.instance().encode());
    toPost.put("key", "sdk_smrz_window_cancle");
    HttpRequest.post().url(LABEL_INDEX_URL).params(toPost)
        .execute(CancelResult.class, callback);
  }

  static class CancelResult implements ResponseHandler {
    String title;
    String cancelTip;
    LabelButton okButton;

    @Override
    public boolean isSuccess(int statusCode, JSONObject result) {
      return result.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject content) {
      title = content.optString("title");
      cancelTip = content.optString("cancel_tip");
      okButton = new LabelButton();
      okButton.parse(content.optJSONObject("btn_ok"));
    }
  }

  static class LabelButton {
    String name;
    String func;

    private void parse(JSONObject button) {
      // A missing "btn_ok" leaves the button's name and func null.
      if (button == null) return;
      name = button.optString("name", "");
      func = button.optString("func", "");
    }
  }
}
