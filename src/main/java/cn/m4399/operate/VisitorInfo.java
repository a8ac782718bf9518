package cn.m4399.operate;

/**
 * The anti-addiction prompt of a visitor (a user without a real name): title, text and buttons.
 */
public class VisitorInfo {
    public String title;
    public String content;
    public ButtonInfo[] buttons;
}
