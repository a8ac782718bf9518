package cn.m4399.operate.account.bindphone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.m4399.operate.ApiResult;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ToastUtil;
import cn.m4399.operate.support.component.progress.ProgressIndicator;

/**
 * A clickable captcha image that fetches a new picture through BindPhoneRequests.loadCaptcha when
 * built and on every click. While a request runs it shows a spinner and disables itself, so clicks
 * during a load do nothing. The reply either shows the decoded image, or leaves the view empty but
 * clickable and shows a toast.
 */
public class VerityCodeView extends RelativeLayout implements View.OnClickListener {
    private ImageView loadingView;
    private ImageView codeImageView;

    public VerityCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View v = LayoutInflater.from(context)
                .inflate(ResUtil.layoutId("m4399_ope_pic_code_loading"), this);

        this.loadingView = v.findViewById(ResUtil.viewId("m4399_ope_id_pb_loading"));
        ProgressIndicator.apply(loadingView, ResUtil.color(ResUtil.colorId("m4399_color_progress")), 0);
        this.codeImageView = v.findViewById(ResUtil.viewId("m4399_ope_id_img_verify_code"));

        setOnClickListener(this);
        // Loads the first image as soon as the view is inflated, which also stores the captcha id
        // that sendSmsCode needs.
        refreshCode();
    }

    private void showLoading() {
        // Hiding the old image here means a failed reload shows no picture at all.
        setEnabled(false);
        loadingView.setVisibility(VISIBLE);
        codeImageView.setVisibility(GONE);
    }

    private void hideLoading() {
        // Re-enables clicks but leaves the image as showLoading left it, hidden until
        // showCodeImage runs.
        setEnabled(true);
        loadingView.setVisibility(GONE);
    }

    private void showCodeImage(Bitmap b) {
        setEnabled(true);
        codeImageView.setImageBitmap(b);
        codeImageView.setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View v) {
        refreshCode();
    }

    public void refreshCode() {
        showLoading();
        BindPhoneRequests.loadCaptcha(new ResultCallback<Void>() {
            @Override
            public void onResult(ApiResult<Void> result) {
                if (result.isSuccess()) {
                    hideLoading();
                    // The message carries the Base64 image string from the captcha reply, decoded
                    // here into bitmap bytes.
                    byte[] bytes = Base64.decode(result.message(), Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    showCodeImage(bmp);
                } else {
                    // 失败时恢复点击，允许重新获取验证码
                    hideLoading();
                    ToastUtil.show(result.message());
                }
            }
        });
    }
}
