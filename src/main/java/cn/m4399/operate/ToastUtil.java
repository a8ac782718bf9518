/*
 * Shows short toasts on the application context, either from a string resource id or from ready
 * text.
 */
package cn.m4399.operate;

import android.widget.Toast;

public final class ToastUtil {
    private ToastUtil() {
    }

    public static void show(int resId) {
        show(ResUtil.getString(resId));
    }

    public static void show(String message) {
        Toast.makeText(AppContext.get(), message, Toast.LENGTH_SHORT).show();
    }
}
