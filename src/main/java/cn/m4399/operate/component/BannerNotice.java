/*
 * Shows a view as a small panel window attached to the current activity's window, optionally
 * sliding it in from the left, and removes it on close, after a countdown or after a timed delay.
 * Configuration setters write to one WindowManager.LayoutParams per instance; show() completes it
 * and adds the view, or hands the instance to BannerQueue while another banner is marked as shown.
 * The static bannerShown flag is shared by all instances, and dismiss() clears it and shows the
 * next queued banner. setView must come before setCountdown and the click setters, which look up
 * child views in it.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResUtil;

/**
 * Banner 通知控件, 带关闭倒计时以及关闭计数器功能。
 *
 * <pre>
 * <code>
 *     // create
 *     BannerNotice.newInstance()
        .setView(mBannerView)
        .setClickListener(viewId, mBtnListener)
        .setPositiveAction(mBtnListener)
        .setCountdown(null, 3000, true)
        .show(true);
 * </code>
 * </pre>
 */
public class BannerNotice {

    /**
     * Prefs key counting close taps made with countClose set; the stored count stops rising at
     * MAX_CLOSE_COUNT.
     */
    public static final String closeCounterKey = "KEY_CLOSE_COUNTER";
    public static final int MAX_CLOSE_COUNT = 3;
    private static final long ONE_SECOND_MS = 1000;
    /**
     * Static, so it holds the animation choice of the latest show() call; dismiss() reuses it for
     * the next queued banner.
     */
    private static boolean animated;
    private View bannerView;
    private final WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    /**
     * Shared by all instances; true from a successful addView until any instance's dismiss().
     */
    private static boolean bannerShown;
    /**
     * Set by showDelayed; it keeps show() from replacing an x offset of 0 with the default margin,
     * and makes a banner shown from the queue close itself after 5 seconds.
     */
    private boolean autoCloseEnabled;
    /**
     * Per-instance flag that this banner's view is currently added; dismissAfter and the queued
     * auto-close check it so they skip a banner already closed.
     */
    private boolean attached;

    /**
     * Defaults to wrap-content size, top-end gravity and the banner window animation; the setters
     * can replace each of these before show().
     */
    private BannerNotice() {
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.TOP | Gravity.END;
        layoutParams.windowAnimations = ResUtil.styleId("m4399AnimBanner");
    }

    public static BannerNotice newInstance() {
        return new BannerNotice();
    }

    /**
     * Uses a Handler on the calling thread's looper, so it must run on a thread that has one;
     * show() calls it right after addView with the on-screen width and the saved target x.
     */
    private void slideIn(final int width, final int to) {
        final Handler handler = new Handler();
        Runnable animTask = new Runnable() {
            @Override
            public void run() {
                // Each 20 ms step moves x by width/8, starting from -width. For
                // example, width 400 gives -400, -350, ... -50, 0. Once x is no longer below -1,
                // it snaps to the target.
                layoutParams.x += width / 8;
                layoutParams.x = layoutParams.x < -1 ? layoutParams.x : to;
                try {
                    // Update failures are printed and the loop keeps stepping x until it reaches
                    // the target.
                    windowManager.updateViewLayout(bannerView, layoutParams);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                if (layoutParams.x < -1) {
                    handler.postDelayed(this, 20);
                } else {
                    handler.removeCallbacks(this);
                }
            }
        };
        handler.postDelayed(animTask, 10);
    }

    public BannerNotice setView(View view) {
        bannerView = view;
        return this;
    }

    public BannerNotice setAnimations(int anim) {
        layoutParams.windowAnimations = anim;
        return this;
    }

    public BannerNotice setGravity(int gravity) {
        layoutParams.gravity = gravity;
        return this;
    }

    public BannerNotice setWidth(int width) {
        layoutParams.width = width;
        return this;
    }

    /**
     * A non-zero offset is kept by show(); 0 is treated as unset unless the banner came through
     * showDelayed.
     */
    public BannerNotice setOffsetX(int offsetX) {
        layoutParams.x = offsetX;
        return this;
    }

    public BannerNotice setPositiveAction(View.OnClickListener listener) {
        return setClickListener(ResUtil.id("m4399_ope_id_banner_action_positive"), listener);
    }

    public BannerNotice setNegativeAction(View.OnClickListener listener) {
        return setClickListener(ResUtil.id("m4399_ope_id_banner_action_negative"), listener);
    }

    /**
     * remaining is in milliseconds, truncated to whole seconds. With 3000, the label shows 3, then
     * 2 and 1 one second apart, then the close text, and the banner is dismissed a second later,
     * about 4 seconds after the call. Below 1000, seconds is 0, the label shows 0 and the first
     * tick changes nothing, so the banner stays until closed.
     */
    public BannerNotice setCountdown(final String format, long remaining, final boolean countClose) {
        final TextView closeView = bannerView.findViewById(ResUtil.id("m4399_ope_id_banner_action_negative"));
        if (null != closeView) {
             final long seconds = remaining / ONE_SECOND_MS;
            if (TextUtils.isEmpty(format)) {
                closeView.setText(ResUtil.getString(ResUtil.stringId("m4399_ope_close_count"), seconds));
            } else {
                closeView.setText(String.format(format, seconds));
            }
            final Runnable countdown = new Runnable() {
                long remaining = seconds;

                @Override
                public void run() {
                    if (remaining > 1) {
                        if (TextUtils.isEmpty(format)) {
                            // Shows remaining - 1 and then decrements, so each tick shows one
                            // second less than the one before.
                            closeView.setText(ResUtil.getString(ResUtil.stringId("m4399_ope_close_count"), remaining-- - 1));
                        } else {
                            closeView.setText(String.format(format, remaining-- - 1));
                        }
                        closeView.postDelayed(this, ONE_SECOND_MS);
                    } else if (remaining == 1) {
                        // setText with an int resolves it as a string resource id.
                        closeView.setText(ResUtil.stringId("m4399_ope_close"));
                        closeView.removeCallbacks(this);

                        dismissAfter(ONE_SECOND_MS);
                    }
                }
            };

            closeView.postDelayed(countdown, ONE_SECOND_MS);
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (countClose) {
                        // Raised by one only while below MAX_CLOSE_COUNT, so after three counted
                        // closes it stays at 3.
                        if (Prefs.getInt(closeCounterKey, 0) < MAX_CLOSE_COUNT) {
                            Prefs.putInt(closeCounterKey, Prefs.getInt(closeCounterKey, 0) + 1);
                        }
                    }
                    // Stops the pending tick so it cannot start dismissAfter for a banner already
                    // closed.
                    closeView.removeCallbacks(countdown);

                    dismiss();
                }
            });
        }
        return this;
    }

    public BannerNotice setClickListener(int viewId, View.OnClickListener listener) {
        if (bannerView != null) {
            View view = bannerView.findViewById(viewId);
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
        return this;
    }

    /**
     * Returns without attaching when no view is set or the current activity is not available. Any
     * exception is printed and swallowed; if addView fails, bannerShown and attached stay false.
     */
    public BannerNotice show(boolean withAnimation) {
        try {
            animated = withAnimation;
            Activity activity = DeviceEncoder.instance().activity();
            if (bannerView == null) {
                return this;
            }
            if (!ActivityUtils.isAvailable(activity)) {
                return this;
            }

            // Stored even when the banner is queued; dismiss() removes the view only when this is
            // non-null.
            windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            // 已有 Banner 展示时排队等待
            if (bannerShown) {
                BannerQueue.instance().offer(this);
                return this;
            }

            if (windowManager != null) {
                // A panel window tied to the activity's decor view token: it sits over the
                // activity content, takes no focus and may extend past the screen limits.
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                layoutParams.format = PixelFormat.TRANSLUCENT;
                layoutParams.token = activity.getWindow().getDecorView().getWindowToken();

                final int width = activity.getResources().getDimensionPixelOffset(ResUtil.dimenId("m4399_ope_banner_width"));
                // x of 0 means no offset was chosen, so the default margin is used; a banner from
                // showDelayed with x 0 stays at 0.
                if (layoutParams.x == 0 && !autoCloseEnabled) {
                    layoutParams.x = activity.getResources().getDimensionPixelOffset(ResUtil.dimenId("m4399_ope_bind_input_margin_left"));
                }
                // Saved as the slide target before x is moved off-screen to -width.
                final int x = layoutParams.x;
                if (animated) {
                    layoutParams.x = -width;
                }
                // y takes its value from the same dimension used for the default x.
                layoutParams.y = activity.getResources().getDimensionPixelOffset(ResUtil.dimenId("m4399_ope_bind_input_margin_left"));
                // The timestamp keeps each banner's window title distinct.
                layoutParams.setTitle("BannerNotification:" + System.currentTimeMillis());
                windowManager.addView(bannerView, layoutParams);

                if (animated) {
                    slideIn(width, x);
                }

                bannerShown = true;
                attached = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Posts to the main looper, so the delayed show() runs on the UI thread whichever thread calls
     * this; the banner is not yet attached when this returns.
     */
    public BannerNotice showDelayed(long delayed) {
        autoCloseEnabled = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                show(false);
            }
        }, delayed);
        return this;
    }

    /**
     * Clears the shared flag and shows the next queued banner even when this banner was not
     * attached; removeView failures are printed and ignored.
     */
    public BannerNotice dismiss() {
        if (windowManager != null && bannerView != null) {
            try {
                windowManager.removeView(bannerView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        bannerShown = false;
        attached = false;

        final BannerNotice notice = BannerQueue.instance().poll();
        if (null != notice) {
            // Uses the static animated value from the latest show() call.
            notice.show(animated);
            // A queued banner that came from showDelayed is dismissed 5 seconds after being shown,
            // but only if it is still attached then.
            if (notice.autoCloseEnabled) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (notice.attached) {
                            notice.dismiss();
                        }
                    }
                }, 5000);
            }
        }
        return this;
    }

    /**
     * Does nothing unless this banner is attached now, and the posted task checks again so a
     * banner closed in the meantime is skipped.
     */
    public BannerNotice dismissAfter(long delayed) {
        if (attached) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (attached) dismiss();
                }
            }, delayed);
        }
        return this;
    }

    /**
     * The queue is cleared first, so dismiss() finds no next banner to show.
     */
    public void destroy() {
        BannerQueue.instance().clear();
        dismiss();
    }
}
