package cn.m4399.operate.addiction.anti;

import android.view.MotionEvent;

/**
 * Told of each touch on an anti-addiction dialog.
 */
interface TouchListener {
    void onTouch(MotionEvent ev);
}
