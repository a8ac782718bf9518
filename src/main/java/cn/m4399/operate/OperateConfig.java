package cn.m4399.operate;

/**
 * What a game hands to the SDK at init: its app key and its screen orientation
 * (an ActivityInfo.SCREEN_ORIENTATION_* value).
 */
public class OperateConfig {
    public final String appKey;
    private final int orientation;

    public OperateConfig(String appKey, int orientation) {
        this.appKey = appKey;
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }
}
