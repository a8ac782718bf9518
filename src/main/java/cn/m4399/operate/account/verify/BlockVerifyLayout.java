package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.m4399.operate.ResUtil;

/**
 * The slide check: the captcha image with its piece, a slider that moves the piece and reports where
 * it was let go (in image pixels), a notice line and a loading spinner.
 */
public class BlockVerifyLayout extends LinearLayout implements SeekBar.OnSeekBarChangeListener,
        View.OnClickListener {
    private static final int RELOAD_DELAY_MS = 800;
    private final ImageView imageView;
    private final ImageView blockView;
    private final ProgressBar loadingView;
    private final SeekBar slider;
    private final TextView noticeView;
    private final float scale;
    private OnActionListener listener;
    private boolean reloadOnTap;

    public interface OnActionListener {
        void onSlide(int position);

        /**
         * @param first whether the user asked for it (tapping the notice), rather than a failed slide
         */
        void onReload(boolean first);
    }

    public BlockVerifyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        scale = getResources().getDisplayMetrics().density;

        FrameLayout frame = new FrameLayout(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        blockView = new ImageView(context);
        blockView.setScaleType(ImageView.ScaleType.FIT_XY);
        loadingView = new ProgressBar(context);
        frame.addView(imageView);
        frame.addView(blockView);
        frame.addView(loadingView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(frame);

        slider = new SeekBar(context);
        slider.setOnSeekBarChangeListener(this);
        addView(slider, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        noticeView = new TextView(context);
        noticeView.setGravity(Gravity.CENTER);
        noticeView.setOnClickListener(this);
        addView(noticeView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        reset();
    }

    public void setListener(OnActionListener listener) {
        this.listener = listener;
    }

    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
        slider.setEnabled(false);
    }

    public void hideLoading() {
        loadingView.setVisibility(GONE);
    }

    /**
     * Puts the slider and the piece back at the start, disabled until a captcha is set.
     */
    public void reset() {
        slider.setProgress(0);
        slider.setEnabled(false);
    }

    public void setCaptcha(CaptchaInfo captcha) {
        imageView.setImageBitmap(captcha.image);
        imageView.setLayoutParams(new FrameLayout.LayoutParams((int) (captcha.image.getWidth() * scale),
                (int) (captcha.image.getHeight() * scale)));
        blockView.setImageBitmap(captcha.block);
        blockView.setLayoutParams(new FrameLayout.LayoutParams((int) (captcha.block.getWidth() * scale),
                (int) (captcha.block.getHeight() * scale)));
        blockView.setTranslationY(captcha.blockY * scale);
        slider.setMax(captcha.image.getWidth() - captcha.block.getWidth());
        slider.setEnabled(true);
    }

    /**
     * Shows that the slide did not pass; with reload, a new captcha is asked for shortly, else the
     * user reloads by tapping the notice.
     */
    public void showFailure(boolean reload) {
        slider.setEnabled(false);
        showNotice(ResUtil.stringId("m4399_ope_verify_failure"), Color.RED);
        if (reload) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onReload(false);
                }
            }, RELOAD_DELAY_MS);
        } else {
            reloadOnTap = true;
        }
    }

    public void showLoadError() {
        showNotice(ResUtil.stringId("m4399_ope_verify_loading_fail_text"), Color.RED);
        reloadOnTap = true;
    }

    /**
     * Ready for another try: the hint instead of the failure, the slider at the start.
     */
    public void retry() {
        showNotice(ResUtil.stringId("m4399_ope_verify_block_hint"), Color.GRAY);
        slider.setProgress(0);
    }

    private void showNotice(int textId, int color) {
        noticeView.setText(textId);
        noticeView.setTextColor(color);
    }

    @Override
    public void onClick(View v) {
        if (reloadOnTap) {
            reloadOnTap = false;
            listener.onReload(true);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        blockView.setTranslationX(progress * scale);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        showNotice(ResUtil.stringId("m4399_ope_verify_block_hint"), Color.GRAY);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        slider.setEnabled(false);
        listener.onSlide(seekBar.getProgress());
    }
}
