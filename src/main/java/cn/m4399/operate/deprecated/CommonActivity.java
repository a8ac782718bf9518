package cn.m4399.operate.deprecated;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.ChannelFactory;
import cn.m4399.operate.ChannelPrefs;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.recharge.Recharge;
import cn.m4399.operate.recharge.model.PayResult;
import cn.m4399.operate.recharge.model.RechargeOrder;
import cn.m4399.operate.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.operate.recharge.ui.fragment.other.ChannelSelectFragment;
import cn.m4399.operate.recharge.ui.fragment.other.HelpFragment;

/**
 * The recharge activity: its container frag_content shows the channel list, then the pay page of
 * the selected channel (or the help page). The page in front gets Back through its
 * OnBackPressedListener; getState() is the pay type of the pay page shown (-1 on other pages).
 */
public class CommonActivity extends FragmentActivity implements BaseFragment.PayFragmentCallback {
    public static final String KEY_HELP = "help";
    private OnBackPressedListener onBackPressedListener;
    private int state = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtil.layoutId("m4399_rec_activity_common"));
        show(getIntent().getBooleanExtra(KEY_HELP, false) ? new HelpFragment() : new ChannelSelectFragment(), -1);
    }

    private void show(Fragment page, int payType) {
        state = payType;
        onBackPressedListener = null;
        getSupportFragmentManager().beginTransaction().replace(ResUtil.id("frag_content"), page).commit();
    }

    public void setOnBackPressedListener(OnBackPressedListener listener) {
        onBackPressedListener = listener;
    }

    @Override
    public void onBackPressed() {
        if (state >= 0) {
            ChannelPrefs.select(-10086);
            show(new ChannelSelectFragment(), -1);
        } else if (onBackPressedListener != null) {
            onBackPressedListener.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The channel list finishes when the user selected a channel: its pay page follows. Otherwise
     * the recharge ends, cancelled unless a result was delivered.
     */
    @Override
    public void finish() {
        int selected = ChannelPrefs.getSelected();
        if (onBackPressedListener != null && selected != -10086) {
            RechargeOrder.getInstance().setDiscount(ChannelPrefs.findChannel(selected));
            try {
                show(ChannelFactory.getChannel(selected).page.newInstance(), selected);
                return;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        Recharge.deliver(PayResult.USER_CANCELED);
        super.finish();
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void onStateChanged(int fragmentId) {
    }

    @Override
    public void onBack() {
        onBackPressed();
    }

    @Override
    public void onResult(int code) {
        finish();
    }

    @Override
    public void onFragmentResult(BaseFragment who, int resultCode) {
        finish();
    }

    @Override
    public void onFragmentError(BaseFragment who, int msgCode) {
        finish();
    }

    @Override
    public void onFragmentProgress(BaseFragment who, int msgCode, int state) {
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public interface OnBackPressedListener {
        void onBackPressed();
    }
}
