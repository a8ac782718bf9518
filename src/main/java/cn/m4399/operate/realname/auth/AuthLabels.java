/*
 * Asks the server for the labels of the real-name verification window and parses the reply into a
 * LabelIndexResult. requestLabels posts the user state, the device string and a fixed key to the
 * label endpoint, and HttpRequest hands the parsed result to the callback. The handler counts a
 * reply as successful only when it holds a "result" object.
 */
package cn.m4399.operate.realname.auth;

import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.ResponseHandler;

import java.util.HashMap;

import org.json.JSONObject;

class AuthLabels {

    private final static String labelIndexUrl = "https://m.api.example/openapiv2/label-index.html";

    /**
     * 查询实名认证标签
     *
     * @see LabelIndexResult
     */
    static void requestLabels(ResultCallback<LabelIndexResult> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("state", DeviceEncoder.instance().userInfo().state);
        params.put("device", DeviceEncoder.instance().device());
        params.put("key", "sdk_smrz_window_ok");

        HttpRequest.post().url(labelIndexUrl)
                .params(params)
                .execute(LabelIndexResult.class, callback);
    }

    static class ButtonAction {
        String name;
        String func;

        /**
         * A missing object leaves name and func null; a present object with missing keys gives
         * empty strings.
         */
        private void parse(JSONObject json) {
            if (json == null) {
                return;
            }
            name = json.optString("name", "");
            func = json.optString("func", "");
        }
    }

    static class LabelIndexResult implements ResponseHandler {

        String title;
        String underAgeTip;
        ButtonAction okButton;
        ButtonAction cancelButton;

        @Override
        public boolean isSuccess(int code, JSONObject wrappedJson) {
            return null != wrappedJson.optJSONObject("result");
        }

        /**
         * Both buttons are always created, so okButton and cancelButton are non-null after parse
         * even when btn_ok or btn_cancel is absent.
         */
        @Override
        public void parse(JSONObject json) {
            this.title = json.optString("title");
            this.underAgeTip = json.optString("under_age_tip");
            this.okButton = new ButtonAction();
            this.okButton.parse(json.optJSONObject("btn_ok"));
            this.cancelButton = new ButtonAction();
            this.cancelButton.parse(json.optJSONObject("btn_cancel"));
        }
    }
}
