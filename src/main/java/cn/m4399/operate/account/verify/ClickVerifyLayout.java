/*
 * Shows a click captcha and collects the points the user taps on it. The layout is built in code
 * as a vertical stack: a tip text, then the image with a spinner centred over it, then a confirm
 * button. Taps on the image are scaled from view coordinates to bitmap pixels and stored. Confirm
 * hands the listener a copy of those points. After a load error, a tap on the tip asks the
 * listener for a reload. The held bitmap gates both tap recording and the confirm button: reset
 * clears it and setCaptcha sets it.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.ResUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The click check: the captcha image that records the tapped points (in image pixels), the tip
 * saying what to tap, a confirm button that reports the points and a loading spinner.
 */
public class ClickVerifyLayout extends LinearLayout implements View.OnTouchListener, View.OnClickListener {
    private final ImageView imageView;
    private final ProgressBar loadingView;
    private final TextView tipView;
    private final Button confirmButton;
    /**
     * Points are in bitmap pixels, in tap order. setCaptcha leaves the list as it is; only reset
     * and retry empty it.
     */
    private final List<Pair<Integer, Integer>> points = new ArrayList<>();
    private Bitmap image;
    /**
     * Kept so that retry can put the captcha's tip back after showFailure or showLoadError has
     * replaced the text.
     */
    private CharSequence tip;
    private OnActionListener listener;
    /**
     * Set by showLoadError and cleared by the first tip tap that follows, so each load error gives
     * at most one reload request.
     */
    private boolean reloadOnTap;

    public interface OnActionListener {
        void onPointsSelected(List<Pair<Integer, Integer>> points);

        /**
         * @param first whether the user asked for it by tapping the notice
         */
        void onReload(boolean first);
    }

    public ClickVerifyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        tipView = new TextView(context);
        tipView.setGravity(Gravity.CENTER);
        tipView.setOnClickListener(this);
        addView(tipView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        FrameLayout frame = new FrameLayout(context);
        imageView = new ImageView(context);
        // FIT_XY stretches the bitmap to the view on each axis separately, which is why onTouch
        // scales x and y by their own ratios.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setAdjustViewBounds(true);
        imageView.setOnTouchListener(this);
        loadingView = new ProgressBar(context);
        frame.addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        frame.addView(loadingView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(frame, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        confirmButton = new Button(context);
        confirmButton.setText(ResUtil.stringId("m4399_action_confirm"));
        confirmButton.setOnClickListener(this);
        addView(confirmButton, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // With no bitmap yet, confirm starts disabled and taps are ignored until setCaptcha.
        reset();
    }

    public void setListener(OnActionListener listener) {
        this.listener = listener;
    }

    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
        confirmButton.setEnabled(false);
    }

    public void hideLoading() {
        loadingView.setVisibility(GONE);
        // The spinner may hide before any captcha arrives, so confirm comes back only when a
        // bitmap is held.
        confirmButton.setEnabled(image != null);
    }

    /**
     * Forgets the tapped points; taps count again once a captcha is set.
     */
    public void reset() {
        points.clear();
        image = null;
        // A null image makes onTouch drop taps and keeps hideLoading from re-enabling confirm.
        confirmButton.setEnabled(false);
    }

    public void setCaptcha(Bitmap img, String text) {
        image = img;
        tip = text;
        imageView.setImageBitmap(img);
        showNotice(text, Color.DKGRAY);
        // Confirm is enabled here even with no taps yet; onClick still ignores it while the list
        // is empty.
        confirmButton.setEnabled(true);
    }

    public void showFailure() {
        // The tapped points survive a failure until retry or reset clears them.
        confirmButton.setEnabled(false);
        showNotice(ResUtil.getString(ResUtil.stringId("m4399_ope_verify_failure")), Color.RED);
    }

    public void showLoadError() {
        showNotice(ResUtil.getString(ResUtil.stringId("m4399_ope_verify_loading_fail_text")), Color.RED);
        reloadOnTap = true;
    }

    /**
     * Ready for another try: the tip again and no points.
     */
    public void retry() {
        points.clear();
        showNotice(tip, Color.DKGRAY);
    }

    private void showNotice(CharSequence text, int color) {
        tipView.setText(text);
        tipView.setTextColor(color);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && image != null) {
            // Tap position times bitmap size over view size, truncated by the int cast. For
            // example, a 300×150 bitmap shown in a 600×300 view with a tap at (120, 90) gives
            // (120·300/600, 90·150/300) = (60, 45).
            points.add(new Pair<>((int) (event.getX() * image.getWidth() / v.getWidth()),
                    (int) (event.getY() * image.getHeight() / v.getHeight())));
        }
        // Returning true consumes the gesture. Only ACTION_DOWN adds a point, so a drag or long
        // press counts once.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == confirmButton && !points.isEmpty()) {
            // A copy is passed so that a later retry or reset cannot change the list the listener
            // holds.
            listener.onPointsSelected(new ArrayList<>(points));
        } else if (v == tipView && reloadOnTap) {
            // Cleared before the callback, so a second tap while reloading does not ask again.
            // true marks the reload as user-requested.
            reloadOnTap = false;
            listener.onReload(true);
        }
    }
}
