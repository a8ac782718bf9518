/*
 * Draws a three-quarter ring as the ImageView's drawable and spins the whole view with an endless
 * rotation animation.
 */
package cn.m4399.operate.support.component.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * A spinning arc shown in an ImageView.
 */
public class ProgressIndicator {

    /**
     * @param color       the arc's colour value
     * @param strokeWidth the arc's width in pixels, 0 for a tenth of the view's size
     */
    public static void apply(ImageView view, int color, int strokeWidth) {
        view.setImageDrawable(new ArcDrawable(color, strokeWidth));
        // The pivot is the view's centre, at 0.5 of its own width and height. The view makes one
        // full turn per 1000 ms, repeated forever at constant speed because of the linear
        // interpolator.
        RotateAnimation rotation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        view.startAnimation(rotation);
    }

    private static class ArcDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int strokeWidth;

        ArcDrawable(int color, int strokeWidth) {
            this.strokeWidth = strokeWidth;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            RectF bounds = new RectF(getBounds());
            // With 0, the stroke is a tenth of the smaller side: a 48 by 40 px view gets a 4 px
            // stroke.
            float stroke = strokeWidth > 0 ? strokeWidth : Math.min(bounds.width(), bounds.height()) / 10;
            paint.setStrokeWidth(stroke);
            // Insetting by the stroke keeps the thick arc inside the bounds. In the 48 by 40
            // example, the arc is drawn in a 40 by 32 box.
            bounds.inset(stroke, stroke);
            // A 270 degree sweep from the 3 o'clock position leaves a quarter gap, and useCenter
            // false draws no wedge to the centre.
            canvas.drawArc(bounds, 0, 270, false, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent, since only the arc is painted and the rest of the bounds stays
            // transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
