package cn.m4399.operate;

/**
 * What the pay page in a web dialog reports.
 */
public interface WebPayCallback {
    /** The page went to the URL that displays the pay's result. */
    void onDisplayUrl(String url);

    void onResult(int statusCode, String describe);

    /** The user left the page. */
    void onLeave();
}
