package cn.m4399.operate;

import cn.m4399.operate.coupon.model.CouponInfo;
import cn.m4399.operate.recharge.model.ExchangeRate;
import cn.m4399.operate.recharge.model.RechargeOrder;
import cn.m4399.operate.support.network.ResponseHandler;

import org.json.JSONObject;

/**
 * The server's answer for the order: the exchange rate, the order's status (-1: its mark is paid
 * already), the user's coupon and the channels. The answer parsed last is the session.
 */
public class ChannelSession implements ResponseHandler {
    private static ChannelSession instance;
    private ExchangeRate exchangeRate;
    private int status;

    public static ChannelSession getInstance() {
        return instance;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject body) {
        return statusCode == 200;
    }

    @Override
    public void parse(JSONObject content) {
        exchangeRate = new ExchangeRate(content.optInt("rate", 1), content.optString("unit"));
        status = content.optInt("status");
        RechargeOrder.getInstance().getCouponPayState().setInfo(new CouponInfo(content.optJSONObject("coupon")));
        ChannelPrefs.init(content.optJSONArray("channels"));
        instance = this;
    }

    public ExchangeRate getExchangeRate() {
        return exchangeRate;
    }

    public int getStatus() {
        return status;
    }
}
