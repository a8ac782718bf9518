/*
 * Sets up a payment screen for one pay channel and starts the payment from it. Inside
 * BaseFragment.onCreate, initData reads the callback state as the pay type, looks up that
 * channel's PayInfo and PayManager, and takes a clone of the shared RechargeOrder into order.
 * initViews fills the nav bar and the amount, price, unit and account views from that order.
 * bindListeners runs from onActivityCreated and wires the pay button to startPay. startPay passes
 * order to the PayManager and forwards the outcome to the host callback.
 */
package cn.m4399.operate.recharge.ui.fragment.abs;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ChannelFactory;
import cn.m4399.operate.ChannelSession;
import cn.m4399.operate.FragmentListener;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.PresenterFactory;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.recharge.model.ExchangeRate;
import cn.m4399.operate.recharge.model.PayInfo;
import cn.m4399.operate.recharge.model.RechargeOrder;
import cn.m4399.operate.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.operate.recharge.ui.widget.TimedEnabledButton;

/**
 * 充值Fragment的父类
 */
public abstract class TypeFragment extends BaseFragment {
    /**
     * Pay type taken from callback.getState(); it selects both the channel info and the
     * PayManager.
     */
    protected int payType;
    protected PayInfo payInfo;
    protected String unitText; // Base unit text
    protected PayManager payManager;
    /**
     * 消费金额
     */
    protected TextView sumView;
    /**
     * 消费项目的价格显示
     */
    protected TextView productNameView;
    /**
     * 前往支付
     */
    protected TimedEnabledButton payButton;

    /**
     * 用来绑定该Fragment界面布局中需要使用的控件
     * 该方法使用的是findViewById()的方式来获取控件
     */
    private void bindViews() {
        // Either view may be absent from a subclass layout, so every refresh method checks for
        // null before writing.
        sumView = (TextView) rootView.findViewById(ResUtil.getViewId("sum"));
        productNameView = (TextView) rootView.findViewById(ResUtil.getViewId("product_name"));
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        // The button is looked up by id, so layouts without "goto_pay" get no pay action.
        payButton = findView(ResUtil.getViewId("goto_pay"));
        if (payButton != null) {
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disables the tapped view before startPay, so later taps on it do nothing
                    // until something enables it again.
                    v.setEnabled(false);
                    startPay();
                }
            });
        }
    }

    /**
     * 初始化数据
     */
    @Override
    protected void initData() {
        // 初始化充值渠道并获取充值渠道相关数据
        payType = getCallbackState();
        payInfo = ChannelFactory.getChannel(payType);
        payManager = PresenterFactory.create(getActivity(), payType);
        unitText = payInfo.channel.unit;

        // Later edits here, such as setPayChannel in startPay, go to the result of clone() rather
        // than to the RechargeOrder instance itself.
        order = RechargeOrder.getInstance().clone();

    }

    @Override
    protected void initViews() {
        initNavBar();
        // bindViews must run before the refresh calls, because they write into sumView and
        // productNameView.
        bindViews();
        refreshSumText();
        refreshPriceText();
        refreshUnit();
        refreshAccount();
    }


    protected void initNavBar() {
        navBar = findView(ResUtil.getViewId("nav"));
        // The left side of the nav bar shows the channel name, and tapping it acts like the back
        // key.
        navBar.setLeftText(payInfo.channel.name);
        navBar.setRightVisible(false);
        navBar.setOnClickListener(new RechargeNavBarView.OnNavClickListener() {
            @Override
            public void onLeftClick() {
                getActivity().onBackPressed();
            }

            @Override
            public void onRightClick() {

            }
        });
    }

    /**
     * Empty on purpose, so type fragments do not log codes through BaseFragment.logValue.
     */
    @Override
    protected void logValue(int code) {
    }

    protected void refreshSumText() {
        if (sumView != null) {
            sumView.setText(order.getAmount());
        }
    }

    protected void setSumText(String sumText) {
        if (sumView != null) {
            sumView.setText(sumText);
        }
    }

    /**
     * 设置价格视图的内容（可选的优惠券以绿色的字体显示）
     */
    protected void refreshPriceText() {
        if (productNameView != null) {
            ExchangeRate exchangeRate = ChannelSession.getInstance().getExchangeRate();
            String text = null;
            // A non-empty pay amount on the shared order is shown as it is; otherwise the price is
            // the order amount times the exchange rate, followed by the rate's unit.
            if (hasPayAmount()) {
                text = order.getPayAmount();
            } else {
                text = order.getAmountValue() * exchangeRate.getRate() + exchangeRate.getUnit();
            }
            // Only discount type 3 with coupon info adds the coupon value, converted the same way,
            // inside a font tag that Html.fromHtml renders.
            if (order.getDiscount() != null && order.getDiscount().getType() == 3 && order.getCouponInfo() != null) {
                String coupon = order.getCouponInfo().value * exchangeRate.getRate() + exchangeRate.getUnit();
                text += "+" + "<font color='#54ba3d'>" + coupon + "</font>";
            }
            productNameView.setText(Html.fromHtml(text));
        }
    }

    /**
     * 更新支付价格
     *
     * @param text 新的支付价格
     */
    protected void updatePriceText(String text) {
        // Parsing runs before the null check, so non-numeric text throws NumberFormatException
        // even when there is no price view.
        int payAmount = Integer.parseInt(text);
        if (productNameView == null) {
            return;
        }
        // With order amount 10 and text "15", the base price is followed by "+" and 5 times the
        // rate plus the unit. Text equal to the amount falls back to refreshPriceText. A smaller
        // amount leaves the view unchanged.
        if (payAmount > order.getAmountValue()) {
            ExchangeRate exchangeRate = ChannelSession.getInstance().getExchangeRate();
            String priceText = null;
            if (hasPayAmount()) {
                priceText = order.getPayAmount();
            } else {
                priceText = order.getAmountValue() * exchangeRate.getRate() + exchangeRate.getUnit();
            }
            priceText += "+" + (payAmount - order.getAmountValue()) * exchangeRate.getRate() + exchangeRate.getUnit();
            if (order.getDiscount() != null && order.getDiscount().getType() == 3 && order.getCouponInfo() != null) {
                String coupon = order.getCouponInfo().value * exchangeRate.getRate() + exchangeRate.getUnit();
                priceText += "+" + "<font color='#54ba3d'>" + coupon + "</font>";
            }
            productNameView.setText(Html.fromHtml(priceText));
        } else if (payAmount == order.getAmountValue()) {
            // 价格与订单价格相等时，按订单重新设置价格
            refreshPriceText();
        }
    }

    protected void refreshUnit() {
        // Re-reads the unit from the channel, so unitText stays in step with payInfo.
        unitText = payInfo.channel.unit;
        TextView textView = findView(ResUtil.getViewId("unit"));
        if (textView != null) {
            textView.setText(unitText);
        }
    }

    /**
     * 显示充值账号
     */
    protected void refreshAccount() {
        TextView accountView = findAccountView();
        if (accountView != null) {
            // The account view is made visible only when the layout has one; subclasses can return
            // a different view by overriding findAccountView.
            accountView.setVisibility(View.VISIBLE);
            accountView.setText(order.getUname());
        }
    }

    protected TextView findAccountView() {
        return findView(ResUtil.getViewId("rec_account"));
    }

    /**
     * 开始执行充值操作
     */
    protected void startPay() {
        // The text shown in the price view, after HTML rendering, is stored as the pay channel. It
        // needs initViews to have run first.
        order.setPayChannel(productNameView.getText().toString());
        // Without a PayManager, or within 2500 ms of the last accepted pay, nothing is paid.
        // Failure goes to onFragmentError and success to onFragmentResult.
        if (payManager != null && checkPayFrequency()) {
            payManager.pay(order, new FragmentListener() {
                @Override
                public void onFailure(BaseFragment who, int state) {
                    callback.onFragmentError(who, state);
                }

                @Override
                public void onSuccess(BaseFragment who, int code) {
                    callback.onFragmentResult(who, code);
                }
            });
        }
    }
}
