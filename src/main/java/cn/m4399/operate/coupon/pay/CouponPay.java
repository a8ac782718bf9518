package cn.m4399.operate.coupon.pay;

import cn.m4399.operate.coupon.model.CouponInfo;

/**
 * The coupon state of an order: the coupon it may use (an empty one at first). A copy, which a pay
 * page works on, holds no coupon info when the user has no coupon.
 */
public class CouponPay implements Cloneable {
    private CouponInfo info = new CouponInfo(null);

    public CouponInfo getInfo() {
        return info;
    }

    public void setInfo(CouponInfo info) {
        this.info = info;
    }

    @Override
    public CouponPay clone() {
        CouponPay copy = new CouponPay();
        copy.info = info.isAvailable() ? info : null;
        return copy;
    }
}
