package cn.m4399.operate;

/**
 * An anti-addiction popup: title, text, two buttons and a link.
 */
public class PopupInfo {
    public String title;
    public String content;
    public ButtonInfo primaryButton;
    public ButtonInfo secondaryButton;
    public ActionEntity link;
}
