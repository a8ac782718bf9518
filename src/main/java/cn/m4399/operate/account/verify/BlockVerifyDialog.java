/*
 * Runs a slide-puzzle check in a full-screen dialog. User actions from a BlockVerifyLayout go to a
 * BlockVerifyPresenter, and the presenter's results go back into the layout. Setup shows loading,
 * resets the layout and fetches the first captcha; a slide submits its position, and a reload
 * fetches a fresh captcha. A passed check reaches the callback inherited from BaseVerifyDialog
 * with a success code, and then the dialog dismisses. Load and check errors leave it open.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.WindowManager;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ToastUtil;
import cn.m4399.operate.support.app.AbsDialog;

class BlockVerifyDialog extends BaseVerifyDialog implements BlockVerifyLayout.OnActionListener,
        BlockVerifyPresenter.Callback {
    private BlockVerifyLayout mCaptchaLayout;
    /**
     * Passed unchanged to the presenter, which requests it directly as the captcha URL on the
     * first load and on every reload.
     */
    private final String mCaptchaKey;
    /**
     * Created in initViews; every listener and presenter callback below assumes it is set.
     */
    private BlockVerifyPresenter mPresenter;
    // set by a reload; the layout retries once the next captcha has loaded
    private boolean mRetrySubmitAfterCaptchaLoaded = false;

    public BlockVerifyDialog(@NonNull Context context,
            String captchaKey,
            ResultCallback<VerifyResult> callback) {
        super(context,
                new AbsDialog.Options()
                        .width(WindowManager.LayoutParams.MATCH_PARENT)
                        .theme(ResUtil.styleId("m4399.Operate.Theme.Dialog.Fullscreen"))
                        .layout(ResUtil.layoutId("m4399_ope_verify_block_fragment")),
                callback);
        mCaptchaKey = captchaKey;
    }

    @Override
    protected void initViews() {
        super.initViews();
        mCaptchaLayout = (BlockVerifyLayout) findViewById(ResUtil.viewId("block_captcha_layout"));
        mCaptchaLayout.setListener(this);
        mPresenter = new BlockVerifyPresenter(this);
        mCaptchaLayout.showLoading();
        mCaptchaLayout.reset();
        // The presenter keeps the loaded captcha, and submitPosition reads its captchaId. A load
        // must therefore succeed before a slide can be checked.
        mPresenter.loadCaptcha(mCaptchaKey);
    }

    @Override
    public void onSlide(int position) {
        mCaptchaLayout.showLoading();
        mPresenter.submitPosition(position);
    }

    @Override
    public void onReload(boolean first) {
        mCaptchaLayout.showLoading();
        mCaptchaLayout.reset();
        mPresenter.loadCaptcha(mCaptchaKey);
        // Only a reload reported as the first one arms the retry; later reloads just show the new
        // captcha.
        if (first) {
            mRetrySubmitAfterCaptchaLoaded = true;
        }
    }

    @Override
    public void onSuccess(VerifyResult result) {
        mCaptchaLayout.hideLoading();
        ToastUtil.show(ResUtil.stringId("m4399_ope_verify_success"));
        super.callback.onResult(new ApiResult<>(ApiResult.CODE_SUCCESS, result));
        dismiss();
    }

    @Override
    public void onNetworkError(String msg) {
        // A message equal to the localized network-error text is toasted, loading is hidden and
        // the failure is shown with false. Any other message shows the failure with true and is
        // not toasted.
        if (msg.equals(ResUtil.getString(ResUtil.stringId("m4399_ope_verify_network_err_text")))) {
            ToastUtil.show(msg);
            mCaptchaLayout.hideLoading();
            mCaptchaLayout.showFailure(false);
            return;
        }
        mCaptchaLayout.showFailure(true);
    }

    @Override
    public void onCaptchaLoaded(CaptchaInfo captchaInfo) {
        mCaptchaLayout.hideLoading();
        mCaptchaLayout.setCaptcha(captchaInfo);
        // Clearing the flag before retrying means one armed reload leads to at most one automatic
        // retry.
        if (mRetrySubmitAfterCaptchaLoaded) {
            mRetrySubmitAfterCaptchaLoaded = false;
            mCaptchaLayout.retry();
        }
    }

    @Override
    public void onError(String message) {
        mCaptchaLayout.hideLoading();
        mCaptchaLayout.showLoadError();
        ToastUtil.show(message);
    }
}
