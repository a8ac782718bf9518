package cn.m4399.operate.recharge.model;

import org.json.JSONObject;

/**
 * A recharge channel for the order's amount. Its status is the server's state (0 usable, -2
 * maintained, 2 refuses coupons, 3 converts them), or -1 when the amount is outside its limits.
 */
public class ChannelItem {
    private final int id;
    private final int type;
    private final int status;
    private final String label;
    public final String name;
    public final String unit;
    public final String iconUrl;
    /** The coupon is not deducted from the amount on this channel. */
    public final boolean couponDisabled;

    public ChannelItem(JSONObject json, int amount) {
        id = json.optInt("id");
        type = json.optInt("type");
        label = json.optString("label");
        name = json.optString("name");
        unit = json.optString("unit");
        iconUrl = json.optString("icon");
        couponDisabled = json.optBoolean("coupon_disabled");
        int state = json.optInt("state");
        boolean supported = amount >= json.optInt("min") && amount <= json.optInt("max", Integer.MAX_VALUE);
        status = state == -2 || supported ? state : -1;
    }

    public int getId() {
        return id;
    }

    /** 3: the coupon's value is converted and added to what the user gets. */
    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public String getLabel() {
        return label;
    }

    public boolean isMaintaining() {
        return status == -2;
    }

    public boolean refusesCoupon() {
        return status == 2;
    }

    /** Maintained, or the amount is not supported. */
    public boolean isBlocked() {
        return status < 0;
    }
}
