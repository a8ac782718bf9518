package cn.m4399.operate;

import cn.m4399.operate.recharge.model.RechargeOrder;

/**
 * Pays an order through one channel.
 */
public interface PayManager {
    void pay(RechargeOrder order, FragmentListener listener);
}
