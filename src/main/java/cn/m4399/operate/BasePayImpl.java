/*
 * Base of a channel's payment: the constructor looks up the pay type's PayInfo and channel, and
 * pay(order, listener) stores both and validates the order. Helpers build the order's parameters,
 * report order errors and query the order's state. Validation failures, order errors and the state
 * query all end in deliverResult, which hands one PayResult to Recharge and then to the page's
 * listener. The order, the listener and orderId are shared state that these steps read.
 */
package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.Recharge;
import cn.m4399.operate.recharge.model.ChannelItem;
import cn.m4399.operate.recharge.model.PayInfo;
import cn.m4399.operate.recharge.model.PayRequest;
import cn.m4399.operate.recharge.model.PayResult;
import cn.m4399.operate.recharge.model.RechargeOrder;
import cn.m4399.operate.support.network.HttpRequest;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A channel's pay: it builds the order's parameters, asks the order's state, and ends in one
 * PayResult for the game and the page's listener.
 */
public abstract class BasePayImpl implements PayManager {
    /**
     * Endpoint of the order-state query, which queryResult sends with the session state and
     * orderId.
     */
    private static final String QUERY_URL = "https://m.sdk-api.example/openapiv2/recharge-query.html";

    protected FragmentActivity activity;
    protected int payType;
    protected PayInfo payInfo;
    protected ChannelItem payConfig;
    protected String orderId;
    protected WebPayHandler payHandler;
    protected RechargeOrder order;
    protected FragmentListener listener;

    public BasePayImpl(FragmentActivity activity, int payType) {
        this.activity = activity;
        this.payType = payType;
        // payConfig is the channel inside the looked-up PayInfo, which ChannelPrefs takes from its
        // loaded channels for this pay type.
        this.payInfo = ChannelFactory.getChannel(payType);
        this.payConfig = payInfo.channel;
    }

    @Override
    public void pay(RechargeOrder order, FragmentListener listener) {
        // The order and listener are stored first because checkParams reads the order and
        // deliverResult reads the listener.
        this.order = order;
        this.listener = listener;
        pay();
    }

    /**
     * @return true when the pay ended here: the order was refused with its result
     */
    public boolean pay() {
        // Inverts checkParams: a refused order gives true, because its failure result has already
        // been delivered, and a valid order gives false.
        return !checkParams();
    }

    /**
     * @return false, after delivering CODE_ERROR_DATA, when the order has no user or no positive amount
     */
    protected boolean checkParams() {
        // For example, an amount of 0 or a missing uid delivers CODE_ERROR_DATA with a null order
        // id.
        if (TextUtil.isEmpty(order.getUid()) || order.getAmountNumber() <= 0) {
            deliverResult(new PayResult(payType, PayResult.CODE_ERROR_DATA,
                    PayResult.resultMessage(PayResult.CODE_ERROR_DATA), null, ""));
            return false;
        }
        return true;
    }

    /**
     * The String payType parameter shadows the int field and is sent as pay_type. The order makes
     * the sign from the config's app key, and money comes from the order's amount value rather
     * than from the request.
     */
    protected RequestParams buildOrderParams(String payType, PayInfo payInfo) {
        PayRequest request = order.buildRequest(payInfo.channel.name, order.getPayChannel());
        RequestParams params = new RequestParams();
        params.put("state", DeviceEncoder.getInstance().authSession().state);
        params.put("device", DeviceEncoder.getInstance().device());
        params.put("pay_type", payType);
        params.put("uid", request.uid);
        params.put("uname", request.uname);
        params.put("channel", request.channel);
        params.put("version", request.version);
        params.put("title", request.title);
        params.put("mark", request.mark);
        params.put("amount", request.amount);
        params.put("money", order.getAmountValue());
        params.put("subject", request.subject);
        params.put("body", request.body);
        params.put("source", request.source);
        params.put("server", order.getServer());
        params.put("sign", order.makeSign(DeviceEncoder.getInstance().getConfig().appKey));
        return params;
    }

    protected void onOrderCreated() {
        Logger.info("order created: " + orderId);
    }

    protected void onOrderError(String describe) {
        // Uses the given description as the message, along with whatever orderId is set at that
        // moment.
        deliverResult(new PayResult(payType, PayResult.CODE_PAY_FAILED, describe, orderId, ""));
    }

    protected void reportOrderError(RequestParams params, JSONObject response, int statusCode) {
        try {
            // String.valueOf turns a null response into the text null, so the report can still be
            // built; a failed report is only logged.
            EventReporter.report("pay.order", new JSONObject().put("params", params.toString())
                    .put("response", String.valueOf(response)).put("statusCode", statusCode));
        } catch (JSONException e) {
            Logger.w("report failed: %s", e);
        }
    }

    /** Asks the server for the order's state and ends with it. */
    protected void queryResult() {
        HttpRequest.get().url(QUERY_URL)
                .query("state", DeviceEncoder.getInstance().authSession().state)
                .query("order", orderId)
                .execute(ApiResponse.class, new ResultCallback<ApiResponse>() {
                    @Override
                    public void onResult(ApiResult<ApiResponse> result) {
                        // On success the server's status field becomes the result code, or 0 when
                        // that field is absent; a failed request maps to CODE_FETCH_DATE_FAILED.
                        int code = result.isSuccess() ? result.getData().getJson().optInt("status")
                                : PayResult.CODE_FETCH_DATE_FAILED;
                        deliverResult(new PayResult(payType, code, PayResult.resultMessage(code), orderId, ""));
                    }
                });
    }

    /** The result goes to the game, then to the page's listener. */
    protected void deliverResult(PayResult result) {
        // The game is told before the listener, which receives only the code, with null as its
        // first argument.
        Recharge.deliver(result);
        if (listener != null) {
            if (result.isSuccess()) {
                listener.onSuccess(null, result.getResultCode());
            } else {
                listener.onFailure(null, result.getResultCode());
            }
        }
    }

    /**
     * Creates a channel's implementation for an activity and a pay type.
     */
    public interface Factory {
        BasePayImpl create(FragmentActivity activity, int payType);
    }
}
