package cn.m4399.operate;

/**
 * A link of an anti-addiction prompt: its text, the page it opens, and the game box route that may
 * open it instead (routeId 0: none).
 */
public class ActionEntity {
    public String text;
    public String url;
    public int routeId;
    /** Handed to the game box's router with the route id. */
    public String extra;
}
