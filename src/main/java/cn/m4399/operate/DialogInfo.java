package cn.m4399.operate;

/**
 * An anti-addiction dialog: its text, the page it shows (may be empty), its link and buttons.
 */
public class DialogInfo {
    public String content;
    public String url;
    public ActionEntity link;
    public ButtonInfo[] buttons;

    @Override
    public String toString() {
        return "DialogInfo{content=" + content + ", url=" + url + "}";
    }
}
