package cn.m4399.operate.recharge.model;

import cn.m4399.operate.recharge.ui.fragment.abs.TypeFragment;

/**
 * A pay type's channel and the page that pays through it.
 */
public class PayInfo {
    public final ChannelItem channel;
    public final Class<? extends TypeFragment> page;

    public PayInfo(ChannelItem channel, Class<? extends TypeFragment> page) {
        this.channel = channel;
        this.page = page;
    }
}
