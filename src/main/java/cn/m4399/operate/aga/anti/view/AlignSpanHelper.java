package cn.m4399.operate.aga.anti.view;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * Lets the clickable spans of a text view receive taps.
 */
public final class AlignSpanHelper {
    private AlignSpanHelper() {
    }

    public static MovementMethod movementMethod() {
        return LinkMovementMethod.getInstance();
    }
}
