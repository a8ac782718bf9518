package cn.m4399.operate;

/**
 * A button of an anti-addiction prompt; next is the key of the prompt a NEW_POPUPS button opens.
 */
public class ButtonInfo {
    public String text;
    public PopupAction action;
    public String next;
}
