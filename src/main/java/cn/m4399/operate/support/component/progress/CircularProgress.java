package cn.m4399.operate.support.component.progress;

import android.widget.ImageView;

import cn.m4399.operate.ResUtil;

/**
 * The SDK's spinner in its own colour.
 */
public class CircularProgress {

    public static void start(ImageView view) {
        ProgressIndicator.apply(view, ResUtil.color(ResUtil.colorId("m4399_ope_support_color_progress")), 0);
    }
}
