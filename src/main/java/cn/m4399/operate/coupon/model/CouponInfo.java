package cn.m4399.operate.coupon.model;

import org.json.JSONObject;

/**
 * The user's coupon: the amount it takes off an order, and its value where a channel converts it.
 * A null answer gives an empty coupon.
 */
public class CouponInfo {
    public final int amount;
    public final int value;

    public CouponInfo(JSONObject json) {
        amount = json == null ? 0 : json.optInt("amount");
        value = json == null ? 0 : json.optInt("value");
    }

    public boolean isAvailable() {
        return amount > 0;
    }
}
