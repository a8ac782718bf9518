package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/**
 * Offsets of the screen's usable area.
 */
final class ScreenOffsets {
    private ScreenOffsets() {
    }

    /**
     * The width of the display cutout at the left edge (a notch in landscape), 0 when none.
     */
    static int getLeftOffset(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            return cutout == null ? 0 : cutout.getSafeInsetLeft();
        }
        return 0;
    }
}
