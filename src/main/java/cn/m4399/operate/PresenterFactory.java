package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import cn.m4399.operate.recharge.control.payimpl.webpay.NormalPayImpl;
import cn.m4399.operate.recharge.control.payimpl.webpay.WeixinPayImpl;

/**
 * The pay of each pay type: Wechat and SMS have their own; every other channel pays on the web.
 */
public final class PresenterFactory {
    public static final int TYPE_WEIXIN = 1;
    public static final int TYPE_SMS = 2;
    private static final SparseArray<BasePayImpl.Factory> FACTORIES = new SparseArray<>();

    static {
        FACTORIES.put(TYPE_WEIXIN, new WeixinPayImpl.Factory());
        FACTORIES.put(TYPE_SMS, new SmsPresenter.Factory());
    }

    private PresenterFactory() {
    }

    public static PayManager create(FragmentActivity activity, int payType) {
        BasePayImpl.Factory factory = FACTORIES.get(payType);
        return factory != null ? factory.create(activity, payType) : new NormalPayImpl(activity, payType);
    }
}
