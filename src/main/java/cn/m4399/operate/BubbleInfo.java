package cn.m4399.operate;

/**
 * An anti-addiction bubble banner: its text and link; it closes after duration seconds (counting
 * down with countdownText, a format of the seconds left), or on its close button when duration is 0.
 */
public class BubbleInfo {
    public String text;
    public ActionEntity action;
    public int duration;
    public String countdownText;

    @Override
    public String toString() {
        return "BubbleInfo{text=" + text + ", duration=" + duration + "}";
    }
}
