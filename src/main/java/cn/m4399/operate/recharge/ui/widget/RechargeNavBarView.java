/*
 * A nav bar that inflates its own layout into itself and exposes three views: a left text that
 * callers use for going back, and a right text and an arrow that act as one click target.
 * setRightVisible hides the text and the arrow together, while setRightArrowVisible hides only the
 * arrow.
 */
package cn.m4399.operate.recharge.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.ResUtil;

/**
 * The nav bar of the recharge pages: a left text (back) and a right text with an arrow.
 */
public class RechargeNavBarView extends LinearLayout {
    private final TextView leftView;
    private final TextView rightView;
    private final View arrowView;

    public RechargeNavBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot is true, so the layout's views become children of this LinearLayout, and
        // the findViewById calls below search them.
        LayoutInflater.from(context).inflate(ResUtil.layoutId("m4399_rec_nav_bar"), this, true);
        leftView = (TextView) findViewById(ResUtil.id("m4399_rec_nav_left"));
        rightView = (TextView) findViewById(ResUtil.id("m4399_rec_nav_right"));
        arrowView = findViewById(ResUtil.id("m4399_rec_nav_arrow"));
    }

    public void setLeftText(CharSequence text) {
        leftView.setText(text);
    }

    public void setRightText(CharSequence text) {
        rightView.setText(text);
    }

    /** Shows or hides the right text with its arrow. */
    public void setRightVisible(boolean visible) {
        rightView.setVisibility(visible ? VISIBLE : GONE);
        setRightArrowVisible(visible);
    }

    public void setRightArrowVisible(boolean visible) {
        arrowView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * This overload takes an OnNavClickListener, not a View.OnClickListener, so clicks on the bar
     * itself are not wired here.
     */
    public void setOnClickListener(final OnNavClickListener listener) {
        leftView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLeftClick();
            }
        });
        OnClickListener right = new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRightClick();
            }
        };
        // The right text and the arrow share one listener, so a tap on either calls onRightClick.
        rightView.setOnClickListener(right);
        arrowView.setOnClickListener(right);
    }

    public interface OnNavClickListener {
        void onLeftClick();

        void onRightClick();
    }
}
