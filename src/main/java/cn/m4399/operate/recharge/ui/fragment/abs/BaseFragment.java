package cn.m4399.operate.recharge.ui.fragment.abs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.m4399.operate.Analytics;
import cn.m4399.operate.Logger;
import cn.m4399.operate.PhoneCache;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.ScreenUtil;
import cn.m4399.operate.TextUtil;
import cn.m4399.operate.ToastUtil;
import cn.m4399.operate.common.control.BaseDialog;
import cn.m4399.operate.recharge.model.PayResult;
import cn.m4399.operate.recharge.model.RechargeOrder;
import cn.m4399.operate.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Base Fragment, for injecting some business things.
 */
public abstract class BaseFragment extends Fragment {
    /*
     * The previous time of pay, mainly used to prevent pay click frequently.
     */
    protected long lastPayTime = 0;
    /**
     * Root view, used to look up child views.
     */
    protected View rootView;

    /**
     * 充值页面的导航栏
     */
    protected RechargeNavBarView navBar;

    /**
     * Order information.
     */
    protected RechargeOrder order;

    protected PayFragmentCallback callback = new PayFragmentCallback() {
        @Override
        public int getState() {
            return 0;
        }

        @Override
        public void onStateChanged(int fragmentId) {
        }

        @Override
        public void onBack() {
        }

        @Override
        public void onResult(int resultCode) {
        }

        @Override
        public void onFragmentResult(BaseFragment who, int resultCode) {
        }

        @Override
        public void onFragmentError(BaseFragment who, int errorCode) {
        }

        @Override
        public void onFragmentProgress(BaseFragment who, int msgCode, int state) {
        }

        @Override
        public boolean isEnabled() {
            return false;
        }
    };

    /**
     * 检查当前Fragment运行环境是否正常
     * @return 当前环境正常返回true,否则返回false
     */
    private boolean isEnvReady() {
        // The environment is ready only when both singletons exist and Analytics reports itself
        // ready.
        PhoneCache phoneCache = PhoneCache.getInstance();
        Analytics analytics = Analytics.instance();
        return phoneCache != null &&
                analytics != null && analytics.isReady();
    }

    /**
     * Init data. Called from {@link #onCreate(Bundle)} when the environment is ready.
     */
    protected abstract void initData();

    /**
     * Use the activity as {@link #callback} if it implements {@link PayFragmentCallback}.
     *
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host does not implement the interface, the no-op default above stays in place and
        // every callback call is ignored.
        if (activity instanceof PayFragmentCallback) {
            callback = (PayFragmentCallback) activity;
        }
    }

    /**
     * Initialize variables.
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData is skipped when the environment is not ready, so subclass fields it sets (such
        // as order) stay null. checkState then finishes the activity before any listener is bound.
        if (isEnvReady()) {
            initData();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A true result means the fragment must not go on; bindListeners is then never called.
        if (checkState()) {
            return;
        }
        bindListeners();
    }

    /**
     * Initialize the views.
     */
    protected abstract void initViews();


    /**
     * @return 回调提供的当前状态
     */
    public final int getCallbackState() {
        return callback.getState();
    }


    /**
     * Before invoke {@link #bindListeners()}:<br />
     * 1. check the activity isn't invalid;<br />
     * 2. check the integrate environment is okay.<br />
     *
     * @return False if everything is ready.
     */
    protected boolean checkState() {
        // For an invalid activity we stop quietly, with no toast and no finish().
        if (ScreenUtil.isInvalid(getActivity())) {
            return true;
        }

        // A broken environment is shown to the user and the whole host activity is closed, not
        // just this fragment.
        if (!isEnvReady()) {
            ToastUtil.show(ResUtil.getString("m4399_error_broken_state"));
            getActivity().finish();
            return true;
        }
        return false;
    }

    /**
     * Bind the listeners of the views. Subclasses may override it.
     *
     * @see #findView(int)
     */
    protected void bindListeners() {
    }

    /**
     * 拨打电话Dialog
     * @param phone 要拨打的电话号码
     */
    protected void showCallDialog(final String phone) {
        ViewGroup layout = (ViewGroup) LayoutInflater.from(getActivity())
	                .inflate(ResUtil.getLayoutId("m4399_rec_dialog_ask_phone"), null);

        BaseDialog.DialogBuilder builder = new BaseDialog.DialogBuilder(getActivity());
        builder.setMessageView(layout)
	            .setNegativeButton(
	                    ResUtil.getText(ResUtil.getString("m4399_rec_call_cancel")),
	                    new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.dismiss();
	                        }
	                    })
	            .setPositiveButton(
	                    ResUtil.getText(ResUtil.getString("m4399_rec_call_ok")),
	                    new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            // Dial first, then dismiss, so the dialog is still attached while
	                            // the intent starts.
	                            callPhone(phone);
	                            dialog.dismiss();
	                        }
	                    });
        builder.create().show();
    }

    /**
     * @return 订单的实付款不为空时返回true
     */
    protected boolean hasPayAmount() {
        // Reads the shared RechargeOrder instance, not this fragment's order field. It is true
        // when its pay amount is neither null nor empty.
        return !TextUtil.isEmpty(RechargeOrder.getInstance().getPayAmount());
    }

    /**
     * 打印code
     *
     * @param code 要打印的code
     */
    protected void logValue(int code) {
	    Logger.log("%s", code);
    }

    private void callPhone(String phone) {
        Uri uri = Uri.parse("tel:" + phone);
        // ACTION_CALL places the call directly instead of opening the dialer, and Android requires
        // the CALL_PHONE permission for it.
        Intent intent = new Intent(Intent.ACTION_CALL, uri);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * 显示可退出提示消息的Dialog
     *
     * @param title   可退出Dialog标题
     * @param message 可退出Dialog显示的消息
     */
    protected void showConfirmDialog(String title, String message) {
        AbsDialog.Options builder = new AbsDialog.Options()
                .title(title)
                .negative(ResUtil.getString("m4399_rec_ins_close"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        // The message is passed through safeString before display; the dialog has only a close
        // button.
        ConfirmDialog dialog = new ConfirmDialog(getActivity(), builder, TextUtil.safeString(message));
        dialog.show();
    }

    /**
     * Close this activity.
     */
    public void exit() {
        getActivity().finish();
    }

    /**
     * Limit the frequence of pay operations.
     *
     * @return true if the pay may go on, false if it comes too soon after the last one.
     */
    protected boolean checkPayFrequency() {
        // The first call always passes. After that a pay is allowed only when more than 2500 ms
        // have passed since the last allowed one. Rejected taps do not move lastPayTime. Example:
        // allowed at 1000, tap at 3000 rejected (2000), tap at 3501 allowed (2501).
        long curTime = System.currentTimeMillis();
        if (lastPayTime == 0) {
            lastPayTime = curTime;
            return true;
        } else {
            if (curTime - lastPayTime > 2500) {
                lastPayTime = curTime;
                return true;
            } else {
                Toast.makeText(getActivity(), ResUtil.getText(ResUtil.getString("m4399_rec_too_frequent_pay")),
                        Toast.LENGTH_LONG).show();
                return false;
            }
        }
    }

    /**
     * Callback to the host activity.
     */
    public interface PayFragmentCallback {
        /**
         * @return The state used by the type fragments as their pay type.
         */
        int getState();

        void onStateChanged(int fragmentId);

        void onBack();

        void onResult(int code);

        void onFragmentResult(BaseFragment who, int resultCode);
        /**
         * Fragment error with message.
         *
         * @param who     The current fragment.
         * @param msgCode error message
         */
        void onFragmentError(BaseFragment who, int msgCode);

        /**
         * Fragment progress.
         *
         * @param who     The current fragment.
         * @param msgCode state message.
         * @param state   state.
         */
        void onFragmentProgress(BaseFragment who, int msgCode, int state);

        boolean isEnabled();
    }

    /**
     * @param id 该View所对应的资源id
     * @return 该View对象
     */
    protected <T extends View> T findView(int id) {
        // rootView must be assigned before this is used, or findViewById is called on null.
        return rootView.findViewById(id);
    }

    /**
     * 将充值返回码转换为对应的消息
     *
     * @param resultCode 充值返回码
     * @return 充值返回码所对应的消息
     */
    protected String getResultMessage(int resultCode) {
        return PayResult.resultMessage(resultCode);
    }
}
