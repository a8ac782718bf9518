/*
 * Holds the order being recharged (user, server, amount, mark, channel, coupon and discount state)
 * in one process-wide instance that loadFromMap refills from a string map. From that state it
 * builds a PayRequest and computes a signature over version, key, payable amount, mark, uid,
 * URL-encoded name and token. getAmountValue derives the payable amount by subtracting the
 * selected coupon when the chosen ChannelItem allows it, so the discount rules must be set before
 * a coupon is used. clone yields a copy with its own coupon state but the same ChannelItem object.
 */
package cn.m4399.operate.recharge.model;

import android.util.Base64;

import cn.m4399.operate.Analytics;
import cn.m4399.operate.Digests;
import cn.m4399.operate.Logger;
import cn.m4399.operate.Numbers;
import cn.m4399.operate.coupon.model.CouponInfo;
import cn.m4399.operate.coupon.pay.CouponPay;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class RechargeOrder {

    private String token;
    private String uname;
    private String uid;
    private String server;
    private String mark;
    private String orderMark;
    private String amount;
    private String subject;
    private String sessionId;
    private String payChannel;
    private String extra;
    private String notifyUrl;
    private String extraInfo;
    private String payAmount;

    /**
     * getCouponInfo reads through this, and loadFromMap replaces it with a fresh CouponPay on
     * every load.
     */
    private CouponPay couponPayState;
    /**
     * Null after construction and after each load until setDiscount is called.
     */
    private ChannelItem discountState;

    /**
     * Created lazily by getInstance or loadFromMap. setPayChannel writes to it as well.
     */
    private static RechargeOrder instance = null;
    private boolean enabled = true;

    /**
     * Leaves payChannel, orderMark and payAmount null, while every other string starts empty.
     */
    private RechargeOrder() {
        token = "";
        uname = "";
        uid = "";
        server = "";
        mark = "";
        amount = "";
        subject = "";
        sessionId = "";
        extra = "";
        notifyUrl = "";
        extraInfo = "";
        couponPayState = new CouponPay();
        discountState = null;
    }

    /**
     * Goes through the setters, so setPayChannel also writes the channel onto the shared instance.
     * Only clone calls this constructor.
     */
    private RechargeOrder(String token, String uname, String uid, String server,
            String mark, String amount, String subject, String payChannel, String sessionId,
            String extra, String notifyUrl, String extraInfo) {

        setToken(token);
        setUname(uname);
        setUid(uid);
        setServer(server);
        setMark(mark);
        setAmount(amount);
        setSubject(subject);
        setPayChannel(payChannel);
        setSessionId(sessionId);
        setExtra(extra);
        setNotifyUrl(notifyUrl);
        setExtraInfo(extraInfo);
    }

    /**
     * Created on the first call. Every later call returns the same object, which loadFromMap then
     * refills.
     */
    public static RechargeOrder getInstance() {
        if (null == instance) {
            instance = new RechargeOrder();
        }
        return instance;
    }

    /**
     * Writes into the shared instance, not into this object, and returns that instance. The amount
     * comes from key "je", and missing keys become null. orderMark takes the loaded mark, so a
     * later setMark leaves orderMark unchanged. Channel, extra, notify URL and extra info are not
     * touched and keep their earlier values, while coupon and discount state are reset.
     */
    public RechargeOrder loadFromMap(HashMap<String, String> orderMap) {
        if (null == instance) {
            instance = new RechargeOrder();
        }

        instance.token = orderMap.get("token");
        instance.uname = orderMap.get("uname");
        instance.uid = orderMap.get("uid");
        instance.server = orderMap.get("server");
        instance.mark = orderMap.get("mark");
        instance.orderMark = instance.mark;
        instance.amount = orderMap.get("je");
        instance.subject = orderMap.get("subject");
        instance.sessionId = Analytics.instance().getChannel();
        instance.enabled = true;
        instance.couponPayState = new CouponPay();
        instance.discountState = null;

        return instance;
    }

    /**
     * Channel and version are read from Analytics at call time. The order supplies uid, name,
     * mark, amount and subject, while the empty string and 3 are fixed.
     */
    public PayRequest buildRequest(String title, String body) {
        String channel = Analytics.instance().getChannel();
        String version = Analytics.instance().getVersion();
        return new PayRequest(uid, uname, channel, version, "", title,
            mark, amount, subject, body, 3);
    }

    public CouponPay getCouponPayState() {
        return couponPayState;
    }

    /**
     * @return version | key | amount | mark | uid | urlEncodeUname | token
     */
    public String makeSign(String key) {
        // If encoding fails, the unencoded name is used, so the signature still builds.
        String uname = this.uname;
        try {
            uname = URLEncoder.encode(uname, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.error("URLEncode use name failed: %s", e.getMessage());
        }
        // The append order is part of the signature: version, key, coupon-adjusted amount from
        // getAmountValue, mark, uid, encoded name and token, with no separators.
        StringBuffer postBuffer = new StringBuffer();
        postBuffer.append(Analytics.instance().getVersion())
            .append(key)
            .append(getAmountValue()).append(mark).append(uid).append(uname).append(token);
        // Bytes come from the platform default charset. URL_SAFE and NO_WRAP give a single line
        // using '-' and '_' instead of '+' and '/'.
        String raw = Base64.encodeToString(postBuffer.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);

        // Keeps characters 8 to 23, sixteen in all. A hash shorter than 24 characters would make
        // substring throw.
        return Digests.hash(raw).substring(8, 24);
    }

    @Override
    public RechargeOrder clone() {
        RechargeOrder copy = new RechargeOrder(getToken(), getUname(), getUid(),
            getServer(), getMark(),
            getAmount(), getSubject(), getPayChannel(), getSessionId(), getExtra(), getNotifyUrl(),
            getExtraInfo()
        );
        // The coupon state is cloned, so changing the copy's coupon leaves this order's coupon
        // alone, but the ChannelItem reference is shared. orderMark and payAmount are not carried
        // over and stay null in the copy.
        copy.enabled = enabled;
        copy.couponPayState = couponPayState.clone();
        copy.setDiscount(discountState);
        return copy;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getMark() {
        return mark;
    }

    /**
     * The mark as last loaded by loadFromMap. setMark does not change it.
     */
    public String getOrderMark() {
        return orderMark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getAmount() {
        return amount;
    }

    // Amount after the coupon is deducted, when the selected channel allows a coupon
    public int getAmountValue() {
        // When a coupon is present, discountState must be set, because it is dereferenced here.
        // The coupon applies only if the channel neither disables nor refuses it. For example,
        // amount "100" with a coupon of 10 gives "90". With a coupon of 100 the result 0 is not
        // positive, so 100 is returned. An unparseable amount gives -1.
        if (getCouponInfo() != null && !discountState.couponDisabled && !discountState.refusesCoupon()) {
            int discounted = Numbers.parseInt(amount, -1) - getCouponInfo().amount;
            return discounted > 0 ? discounted : getAmountNumber();
        }
        return getAmountNumber();
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * When this returns null, getAmountValue applies no discount.
     */
    public CouponInfo getCouponInfo() {
        return couponPayState.getInfo();
    }

    /**
     * Raw amount as an int, or -1 when it cannot be parsed. Unlike getAmountValue, it ignores any
     * coupon.
     */
    public int getAmountNumber() {
        return Numbers.parseInt(amount, -1);
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getPayChannel() {
        return payChannel;
    }

    /**
     * Also sets the shared instance's channel, so changing a clone's channel changes the shared
     * order's channel as well.
     */
    public void setPayChannel(String payChannel) {
        this.payChannel = payChannel;
        RechargeOrder.instance.payChannel = payChannel;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    @Override
    public String toString() {
        return "Order: ["
            + token + ", "
            + uname + ", "
            + uid + ", "
            + server + ", "
            + mark + ", "
            + amount + ", "
            + subject + ", "
            + sessionId + ", "
            + extra + ", "
            + notifyUrl + ", "
            + extraInfo + "]";
    }

    public String getPayAmount() {
        return payAmount;
    }

    public ChannelItem getDiscount() {
        return discountState;
    }

    /**
     * Stores the given reference as is. clone passes its own, so both orders share one
     * ChannelItem.
     */
    public void setDiscount(ChannelItem discount) {
        discountState = discount;
    }
}
