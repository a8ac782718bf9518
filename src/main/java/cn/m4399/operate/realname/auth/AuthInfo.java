/*
 * Model for the name-authentication dialog's reply. A reply counts as successful when it holds a
 * "result" object, and parse then fills the public fields from the object it is given. The nested
 * parsers tolerate missing objects, so after parse the buttons, tips and link holders are never
 * null, although their strings may be. NameAuthDialog reads these fields directly.
 */
package cn.m4399.operate.realname.auth;

import cn.m4399.operate.support.network.ResponseHandler;

import org.json.JSONObject;

public class AuthInfo implements ResponseHandler {
  public AuthButton cancelButton;
  public AuthButton okButton;
  public String title;
  public String lawContent;
  public String labelName;
  public String labelIdCard;
  public AuthTips demoTips;
  public AuthTips nameTips;
  public AuthTips idCardTips;
  public AuthLink authLink;


  @Override
  public boolean isSuccess(int statusCode, JSONObject result) {
    return result.optJSONObject("result") != null;
  }

  @Override
  public void parse(JSONObject content) {
    // optString gives an empty string, not null, for a missing key.
    title = content.optString("title");
    lawContent = content.optString("law_content");
    labelName = content.optString("label_name");
    labelIdCard = content.optString("label_idcard");
    // parse on a null object returns a new empty AuthTips, so these fields are never null, but
    // their strings may be.
    demoTips = new AuthTips().parse(content.optJSONObject("demo_tips"));
    nameTips = new AuthTips().parse(content.optJSONObject("input_name_placeholder"));
    idCardTips = new AuthTips().parse(content.optJSONObject("input_idcard_placeholder"));
    cancelButton = new AuthButton();
    cancelButton.parse(content.optJSONObject("btn_cancel"));
    okButton = new AuthButton();
    okButton.parse(content.optJSONObject("btn_ok"));
    authLink = new AuthLink();
    JSONObject link = content.optJSONObject("aut_link");
    // Without "aut_link" the link keeps a null name, and NameAuthDialog uses that to hide the
    // link.
    if (link != null) {
      authLink.parse(link);
    }
  }

  public static class AuthButton {
    public String name;
    public String func;

    private void parse(JSONObject button) {
      // A missing button leaves name and func null rather than empty.
      if (button == null) return;
      name = button.optString("name", "");
      func = button.optString("func", "");
    }
  }

  static class AuthTips {
    String add;
    String update;
    String demoRealname;
    String demoIdcard;

    private AuthTips parse(JSONObject tips) {
      if (tips == null) return new AuthTips();
      add = tips.optString("add");
      update = tips.optString("update");
      demoRealname = tips.optString("demo_realname");
      demoIdcard = tips.optString("demo_idcard");

      return this;
    }
  }

  static class AuthLink {
    String name;
    String url;
    int tid;
    int forumsId;

    private void parse(JSONObject object) {
      if (object == null) return;
      url = object.optString("url");
      name = object.optString("name", "");
      forumsId = object.optInt("forums_id");
      tid = object.optInt("tid", 0);
    }
  }
}
