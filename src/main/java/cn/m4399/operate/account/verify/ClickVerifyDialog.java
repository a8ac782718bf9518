/*
 * Runs a click-the-points captcha in a full-screen dialog. Points chosen on a ClickVerifyLayout go
 * to a ClickVerifyPresenter, and its results are shown back on the layout. A wrong answer keeps
 * the dialog open and loads a new captcha after a short delay through a Handler-posted refresh
 * task. An empty message or the network-error text only toasts and hides loading. A passed check
 * reaches the callback inherited from BaseVerifyDialog as a success before the dialog dismisses.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;
import android.view.WindowManager;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ToastUtil;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.List;

class ClickVerifyDialog extends BaseVerifyDialog implements ClickVerifyLayout.OnActionListener,
        ClickVerifyPresenter.Callback {
    private ClickVerifyLayout mClickLayout;
    private final String mCaptchaKey;
    private ClickVerifyPresenter mPresenter;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog, so
     * refreshTask runs on that thread.
     */
    private final Handler handler = new Handler();
    // set by a reload; the layout retries once the next captcha has loaded
    private boolean mRetrySubmitAfterCaptchaLoaded = false;

    /**
     * Unlike onReload, this refresh neither shows loading nor arms the retry; it only clears the
     * layout and requests a new captcha.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            mClickLayout.reset();
            mPresenter.loadCaptcha(mCaptchaKey);
        }
    };

    public ClickVerifyDialog(@NonNull Context context,
            String captchaKey,
            ResultCallback<VerifyResult> callback) {
        super(context,
                new AbsDialog.Options()
                        .width(WindowManager.LayoutParams.MATCH_PARENT)
                        .theme(android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                        .layout(ResUtil.layoutId("m4399_ope_verify_click_fragment")),
                callback);
        mCaptchaKey = captchaKey;
    }

    @Override
    protected void initViews() {
        super.initViews();
        mClickLayout = (ClickVerifyLayout) findViewById(ResUtil.viewId("click_captcha_layout"));
        mClickLayout.setListener(this);
        mPresenter = new ClickVerifyPresenter(this);
        mClickLayout.showLoading();
        mClickLayout.reset();
        mPresenter.loadCaptcha(mCaptchaKey);
    }

    @Override
    public void onPointsSelected(List<Pair<Integer, Integer>> positions) {
        mClickLayout.showLoading();
        mPresenter.verifyPoints(positions);
    }

    @Override
    public void onReload(boolean first) {
        mClickLayout.showLoading();
        mClickLayout.reset();
        mPresenter.loadCaptcha(mCaptchaKey);
        // Unlike the block dialog, every reload arms the retry, whatever first says.
        mRetrySubmitAfterCaptchaLoaded = true;
    }

    @Override
    public void onSuccess(VerifyResult result) {
        mClickLayout.hideLoading();

        ToastUtil.show(ResUtil.stringId("m4399_ope_verify_success"));
        super.callback.onResult(new ApiResult<>(ApiResult.CODE_SUCCESS, result));
        dismiss();
    }

    @Override
    public void onFailure(String msg) {
        // A non-empty message other than the network-error text counts as a wrong answer. An empty
        // or null message, or the network-error text, falls through to the toast below.
        if (!TextUtils.isEmpty(msg)
                && !msg.equals(ResUtil.getString(ResUtil.stringId("m4399_ope_verify_network_err_text")))) {
            // Don't dismiss it. retry after 800ms.
            mClickLayout.showFailure();
            // Removing any pending refresh first means failures in quick succession load only one
            // new captcha, 800 ms after the last one.
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 800);
            return;
        }
        ToastUtil.show(msg);
        mClickLayout.hideLoading();
    }

    @Override
    public void onCaptchaLoaded(Bitmap img, String tip) {
        mClickLayout.hideLoading();
        mClickLayout.setCaptcha(img, tip);
        // The flag is cleared before retry, so each armed reload triggers at most one retry.
        if (mRetrySubmitAfterCaptchaLoaded) {
            mRetrySubmitAfterCaptchaLoaded = false;
            mClickLayout.retry();
        }
    }

    @Override
    public void onError(String message) {
        mClickLayout.hideLoading();
        mClickLayout.showLoadError();
        ToastUtil.show(message);
    }
}
