package cn.m4399.operate;

import cn.m4399.operate.recharge.model.PayInfo;
import cn.m4399.operate.recharge.ui.fragment.concrete.CommonPayFragment;
import cn.m4399.operate.recharge.ui.fragment.concrete.confirm.WoCfmFragment;

/**
 * The PayInfo of a pay type: its channel and its pay page.
 */
public final class ChannelFactory {
    private ChannelFactory() {
    }

    public static PayInfo getChannel(int payType) {
        return new PayInfo(ChannelPrefs.findChannel(payType),
                payType == PresenterFactory.TYPE_SMS ? WoCfmFragment.class : CommonPayFragment.class);
    }
}
