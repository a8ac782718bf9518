/*
 * Runs a payment that is confirmed by an SMS captcha: the user types a phone number, requests a
 * captcha through the SmsPresenter, types the captcha and submits it. initData picks the channel
 * from the callback state, takes a presenter for it, registers this fragment as the presenter's
 * captcha view and prepares a copy of the recharge order. The presenter reports progress back
 * through the captcha-view callbacks, which show or dismiss a shared progress dialog and turn the
 * phone, captcha and pay controls on or off. Fragment results from child screens are passed
 * unchanged to the host callback.
 */
package cn.m4399.operate.recharge.ui.fragment.concrete.confirm;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.m4399.operate.ChannelFactory;
import cn.m4399.operate.FragmentListener;
import cn.m4399.operate.PhoneCache;
import cn.m4399.operate.PresenterFactory;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.SmsPresenter;
import cn.m4399.operate.ToastUtil;
import cn.m4399.operate.UserPrefs;
import cn.m4399.operate.recharge.model.RechargeOrder;
import cn.m4399.operate.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.operate.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.operate.support.app.ProgressDialog;

/**
 * 联通短信验证码支付流程：
 * 获取验证码 ---> 输入验证码 ---> 校验验证码
 */

public class WoCfmFragment extends TypeFragment implements CaptchaView,
    FragmentListener {
  /**
   * Exact digit count that enables the captcha button; the watcher below trims anything longer.
   */
  private final int telLength = 11;
  private EditText telInput;
  private EditText captchaInput;
  private Button captchaButton;
  private ProgressDialog progressDialog;
  /**
   * Same object as payManager, cast to SmsPresenter; it holds the captcha session that startPay
   * checks.
   */
  private SmsPresenter presenter;

  /**
   * 设置电话号码和申请验证码view
   */
  private void initCaptchaViews() {
    telInput = findView(ResUtil.getId("edt_tel"));
    captchaButton = findView(ResUtil.getId("btn_get_captcha"));
    captchaButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Whatever is typed is cached before the request; the button is normally enabled only at
        // 11 digits or after a pre-fill.
        final String tel = telInput.getEditableText().toString();
        PhoneCache.getInstance().savePhone(tel);
        // Relies on presenter having been set by initData; the order passed is the fragment's
        // copy.
        presenter.requestCaptcha(order, WoCfmFragment.this);
      }
    });

    // A number saved after an earlier successful validation is pre-filled and enables the button
    // without a length check.
    final String tel = UserPrefs.getLastTel();
    if (!TextUtils.isEmpty(tel)) {
      telInput.setText(tel);
      telInput.setSelection(tel.length());
      captchaButton.setEnabled(true);
    }

    if (null != telInput) {
      telInput.addTextChangedListener(new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before,
            int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        }

        public void afterTextChanged(Editable s) {
          if (null != captchaButton) {
            // Example: at 11 characters the button is enabled; typing a 12th with the cursor at
            // the end deletes that 12th character, and the edit runs this watcher again with 11
            // characters, which re-enables the button; fewer than 11 disables it.
            if (s.length() == telLength)
              captchaButton.setEnabled(true);
            else if (s.length() > telLength) {
              // 如果大于11位，删除光标前的一位
              int index = telInput.getSelectionStart();
              s.delete(index - 1, index);
              Toast.makeText(
                  getActivity(),
                  ResUtil.getString(ResUtil
                      .getStringId("m4399_rec_sms_tel_num_over_length")),
                  Toast.LENGTH_SHORT).show();
            } else {
              captchaButton.setEnabled(false);
            }
          }
        }
      });
    }

    // Pay stays disabled until the captcha watcher sees at least one character.
    payButton = findView(ResUtil.getId("goto_pay"));
    payButton.setButtonEnabled(false);

    captchaInput.addTextChangedListener(new TextWatcher() {
      public void onTextChanged(CharSequence s, int start, int before,
          int count) {
      }

      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      public void afterTextChanged(Editable s) {
        if (null != payButton) {
          // 输入了验证码才可点击支付
          payButton.setButtonEnabled(s.length() > 0);
        }
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // When checkState() is true, the base view is returned and nothing here is inflated or wired.
    if (checkState()) return super.onCreateView(inflater, container,
        savedInstanceState);

    rootView = inflater.inflate(
        ResUtil.getLayoutId("m4399_rec_page_confirm_sms_captcha"), container, false);
    // Must be assigned before initViews(), because initCaptchaViews attaches a watcher to it.
    captchaInput = findView(ResUtil.getId("edt_captcha"));
    sumView = findView(ResUtil.getId("sum"));

    initViews();

    return rootView;
  }

  @Override
  protected void initData() {
    // The callback state selects both the channel info and the presenter built next.
    payType = getCallbackState();
    payInfo = ChannelFactory.getChannel(payType);

    // The cast assumes the factory returns an SmsPresenter for this pay type; setCaptchaView
    // routes the presenter's captcha callbacks to this fragment.
    presenter = (SmsPresenter) (payManager = PresenterFactory.create(getActivity(), payType));
    presenter.setCaptchaView(this);

    unitText = payInfo.channel.unit;
    // Works on a clone so the amount and channel set below are applied to the copy, not to the
    // instance returned by getInstance().
    order = RechargeOrder.getInstance().clone();

    // Any exception here, such as a missing arguments bundle, is swallowed, and the order keeps
    // whatever the clone held.
    try {
      String money = getArguments().getString("money");
      order.setAmount(money);
      String subject = getArguments().getString("subject");
      order.setPayChannel(subject);
    } catch (Exception e) {
    }
  }

  @Override
  protected void initViews() {
    // The sum text is refreshed before the captcha views are wired.
    initNavBar();
    refreshSumText();
    initCaptchaViews();
  }

  /**
   * 提交输入的验证码
   */
  @Override
  protected void startPay() {
    if (presenter != null) {
      // Without a captcha session no captcha has been obtained yet, so the user is told to get one
      // and nothing is submitted.
      if (presenter.getCaptchaSession() == null) {
        ToastUtil.show(ResUtil.getString(ResUtil
            .getStringId("m4399_rec_sms_worn_get_catcha")));
        return;
      }

      final String inputCode = captchaInput.getEditableText().toString();
      // The pay button is enabled only for non-empty input, so any non-empty text is submitted
      // here; the validation dialog is shown after the call returns.
      presenter.submitCaptcha(inputCode);

      onValidateCaptcha();
    }
  }

  /**
   * 申请验证码
   */
  @Override
  public void onGetCaptcha() {
    ToastUtil.show(ResUtil.getString(ResUtil.getStringId("m4399_rec_sms_on_get_captcha")));
    // Stored in the shared field so onCaptchaResult can dismiss it; onValidateCaptcha later
    // replaces it.
    progressDialog = new ProgressDialog(getActivity(),
        ResUtil.getStringId("m4399_rec_sms_on_get_captcha"));
    progressDialog.show();
  }

  /**
   * 申请验证码回调
   */
  @Override
  public void onCaptchaResult(boolean success, String msg) {
    ToastUtil.show(msg);
    // After a sent captcha the number can no longer be changed or a new captcha requested here; a
    // failed request leaves both to try again.
    captchaButton.setEnabled(!success);
    telInput.setEnabled(!success);

    // The null check covers a result that arrives when no dialog was created here.
    if (null != progressDialog) progressDialog.dismiss();
  }

  /**
   * 校验验证码时显示提交进度
   */
  @Override
  public void onValidateCaptcha() {
    progressDialog = new ProgressDialog(getActivity(), ResUtil.getStringId("m4399_rec_sms_on_validate_captcha"));
    progressDialog.show();
  }

  /**
   * 校验验证码回调：5 时清空验证码，6 时重新启用支付按钮，其他情况交由 presenter 处理
   */
  @Override
  public void onValidateResult(boolean success, int chStatus, String msg) {
    if (null != progressDialog) progressDialog.dismiss();
    ToastUtil.show(msg);

    // Status 5 clears the captcha, and the captcha watcher then disables pay because the length is
    // 0; status 6 only re-enables pay; any other status goes to the presenter.
    if (chStatus == 5) {
      captchaInput.setText("");//重置输入的验证码
    } else if (chStatus == 6) {
      payButton.setButtonEnabled(true);
    } else {
      presenter.handleResult(success, chStatus, msg);
    }

    // The number is saved only on success, and initCaptchaViews pre-fills it next time.
    if (success) UserPrefs.saveLastTel(telInput.getEditableText()
        .toString());
  }

  @Override
  public void onFailure(BaseFragment source, int result) {
    // Failures and successes take the same path to the host.
    callback.onFragmentResult(source, result);
  }

  /**
   * Results and finishes are both reported to the host as onFragmentResult.
   */
  @Override
  public void onSuccess(BaseFragment source, int result) {
    callback.onFragmentResult(source, result);
  }
}
