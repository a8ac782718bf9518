/*
 * Lists the payment channels for the current order amount and records the user's choice in
 * ChannelPrefs before finishing the activity. On creation it registers for back presses and starts
 * a balance request; its callback stores the balance, or "-1" when the request did not reach the
 * network, and only then loads the channels and sets the adapter, so the list stays empty until
 * the request completes. The adapter reads the shared balance and couponEnabled fields at render
 * time to choose each row's balance text, dimming and label. Taps on a row, the left navigation
 * area and the back key decide between selecting a channel, retrying the balance request, an exit
 * confirmation dialog or selecting -10086 and finishing.
 */
package cn.m4399.operate.recharge.ui.fragment.other;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.BalanceRequest;
import cn.m4399.operate.ChannelPrefs;
import cn.m4399.operate.ChannelSession;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.Analytics;
import cn.m4399.operate.RequestTask;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.ScreenUtil;
import cn.m4399.operate.UserPrefs;
import cn.m4399.operate.deprecated.CommonActivity;
import cn.m4399.operate.recharge.model.ChannelItem;
import cn.m4399.operate.recharge.model.RechargeOrder;
import com.loopj.android.http.RequestParams;
import cn.m4399.operate.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.operate.recharge.ui.fragment.concrete.CommonAlertDialog;
import cn.m4399.operate.support.network.ImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.List;

public class ChannelSelectFragment extends BaseFragment implements
    CommonActivity.OnBackPressedListener {
  private ListView channelList;
  /**
   * Text of the last balance response with ".00" removed, or "-1" after a failed request; the
   * adapter and the click handler both compare against "-1".
   */
  private String balance = "0";
  /**
   * Filled by refreshChannels; the list has no adapter until then, so no row can be tapped before
   * it is set.
   */
  private List<ChannelItem> channels;
  /**
   * Taken from the order in initData; the coupon labels for statuses 2 and 3 appear only when this
   * is true.
   */
  private boolean couponEnabled;
  /**
   * Amount passed to ChannelPrefs.loadChannels on every refresh.
   */
  private int orderAmount;
  protected LinearLayout navLeft;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // When the activity is invalid, the base view is returned and no request or listener is set
    // up.
    if (ScreenUtil.isActivityInvalid(getActivity())) {
      return super.onCreateView(inflater, container, savedInstanceState);
    }
    rootView = inflater.inflate(
        ResUtil.getLayoutId("m4399_rec_channel_select_fragment"), container, false);
    ((CommonActivity) getActivity()).setOnBackPressedListener(this);
    Analytics.instance().record();

    navLeft = (LinearLayout) this.rootView.findViewById(ResUtil
        .getId("navigation_left"));
    channelList = findView(ResUtil.getId("channel_lv"));

    UserPrefs.update();

    this.initTitleBar();
    // The request is started before listeners are bound; its callback is what fills the list.
    this.requestBalance();

    this.bindListeners();
    return rootView;
  }

  protected void onSubmit() {

  }

  @Override
  protected void initData() {
    this.order = RechargeOrder.getInstance();
    this.orderAmount = order.getAmountValue();
    this.couponEnabled = order.getCouponInfo().isAvailable();
  }

  @Override
  protected void initViews() {

  }

  private void requestBalance() {
    RequestParams params = new RequestParams();
    params.put("uid", DeviceEncoder.getInstance().getUser().uid);
    params.put("token", DeviceEncoder.getInstance().getUser().token);
    params.put("game_union", DeviceEncoder.getInstance().getGameInfo().gameUnion);

    RequestTask<String> request = new RequestTask<String>(getActivity(),
        new BalanceRequest(params),
        new RequestTask.Callback<String>() {
          @Override
          public void onComplete(boolean isNet, int stateCode, String info,
              String response) {
            // Example: a response of "120.00" becomes "120"; every ".00" occurrence is removed, so
            // "12.50" stays unchanged.
            if (isNet) {
              balance = response
                  .replace(".00", "");
            } else {
              balance = "-1";
            }
            // Runs after success and failure alike, so the list appears even without a balance and
            // the balance row then shows the refresh text.
            refreshChannels();
          }
        });

    request.start(
        ResUtil.getString(ResUtil.getStringId("m4399_rec_fetching_youbi_balance")));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  protected void bindListeners() {
    navLeft.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        onBackClick();
      }
    });

    channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view,
          int position, long id) {
        // The position indexes the same list the adapter was built from, because refreshChannels
        // sets both together.
        ChannelItem item = channels.get(position);
        // Rows with status -1 or -2 ignore taps; the adapter dims rows with status -1 and rows
        // that are under maintenance.
        if (item.getStatus() == -1 || item.getStatus() == -2) {
          return;
        }

        // Channel id 0 with a failed balance turns the tap into a retry, which reloads the list
        // when it completes; any other tap stores the channel id and closes the activity.
        if (item.getId() == 0 && balance.equals("-1")) {
          requestBalance();
        } else {
          ChannelPrefs.select(item.getId());
          getActivity().finish();
        }
      }
    });
  }

  @Override
  public void onBackPressed() {
    this.onBackClick();
  }

  private void onBackClick() {
    // The dialog appears only when all five conditions hold: the stored selection is -10086, the
    // user is logged in, ChannelPrefs is initialized, the current channel exists with status 0 or
    // higher, and the session status is not -1; any failing condition selects -10086 and finishes.
    boolean backKeyExit = ChannelPrefs.getSelected() == -10086;
    boolean isLogin = UserPrefs.isLoggedIn();
    boolean isInitial = ChannelPrefs.isInitialized();
    boolean isCurrentChannelSupport = false;
    ChannelItem current = ChannelPrefs
        .findChannel(ChannelPrefs.getCurrent());
    // A missing current channel leaves the support flag false, which skips the dialog.
    if (null != current) isCurrentChannelSupport = current.getStatus() >= 0;

    boolean isOrderSame = ChannelSession.getInstance().getStatus() == -1;

    if (backKeyExit && isLogin && isInitial && isCurrentChannelSupport
        && !isOrderSame) {
      showExitDialog();
    } else {
      ChannelPrefs.select(-10086);
      getActivity().finish();
    }
  }

  private void initTitleBar() {
    this.findView(ResUtil.getId("coupon_update")).setVisibility(View.GONE);
    TextView titleTv = findView(ResUtil.getId("title"));
    titleTv.setText(ResUtil.getString(ResUtil
        .getStringId("m4399_rec_choose_channel_title")));
  }

  private void refreshChannels() {
    // Each call loads the channels again for the order amount and sets a new adapter, so a retried
    // balance request rebuilds the whole list.
    ChannelPrefs.loadChannels(this.orderAmount);
    channels = ChannelPrefs.getChannels();
    channelList.setAdapter(new HomeGridAdapter(channels));
  }

  private void showExitDialog() {
    CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(
        getActivity());

    // Closing selects -10086 and paying reselects the current channel; both dismiss the dialog
    // before finishing, and cancelling the dialog leaves the fragment open.
    builder.setCancelable(true)
        .setLineSpacing((float) ResUtil.dip2px(8.0F))
        .setTitle(
            ResUtil.getString(ResUtil
                .getStringId("m4399_rec_pro_dialog_msg_rowa"))
                + "\n"
                + ResUtil.getString(ResUtil
                .getStringId("m4399_rec_pro_dialog_msg_rowb")))
        .setNegativeButton(
            ResUtil.getString(ResUtil.getStringId("m4399_rec_ins_close")),
            new android.content.DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                ChannelPrefs
                    .select(-10086);
                dialog.dismiss();
                getActivity().finish();
              }
            })
        .setPositiveButton(
            ResUtil.getString(ResUtil
                .getStringId("m4399_rec_pro_dialog_pay")),
            new android.content.DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                ChannelPrefs.select(
                    ChannelPrefs.getCurrent());
                dialog.dismiss();
                getActivity().finish();
              }
            });

    AlertDialog dialog = builder.create();
    dialog.show();
    UserPrefs.update();
  }

  /**
   * Keeps the list it was built with, but reads balance and couponEnabled from the fragment each
   * time a row is drawn.
   */
  class HomeGridAdapter extends BaseAdapter {
    private List<ChannelItem> channels;

    public HomeGridAdapter(List<ChannelItem> channels) {
      this.channels = channels;
    }

    public int getCount() {
      return channels.size();
    }

    public Object getItem(int position) {
      return channels.get(position);
    }

    public long getItemId(int position) {
      // Every row reports id 0; the click handler works by position.
      return 0;
    }

    /**
     * View.setAlpha, used below, exists only from API level 11.
     */
    @TargetApi(11)
    public View getView(int position, View convertView, ViewGroup parent) {
      final ChannelItem item = channels.get(position);
      // Recycled rows keep the previous row's state, which is why the label is made visible again
      // and every branch below resets alpha, color and label.
      if (convertView == null) {
        convertView = LayoutInflater.from(getActivity()).inflate(
            ResUtil.getLayoutId("m4399_rec_channel_item"), null);
      }

      NetworkImageView item_image = (NetworkImageView) convertView
          .findViewById(ResUtil.getId("item_image"));
      // 获取图片
      ImageLoader.getInstance()
          .load(item.iconUrl)
          .header("referer", "4399")
          .placeholder(ResUtil.getDrawableId("m4399_ope_img_default"))
          .error(ResUtil.getDrawableId("m4399_ope_img_default")).into(item_image);

      TextView item_remaind_money = (TextView) convertView
          .findViewById(ResUtil.getId("item_remaind_money"));
      TextView item_text = (TextView) convertView
          .findViewById(ResUtil.getId("item_text"));
      item_text.setText(item.name);

      TextView item_label = (TextView) convertView
          .findViewById(ResUtil.getId("item_label"));
      View item_arrow = convertView.findViewById(ResUtil.getId("item_arrow"));

      item_label.setVisibility(View.VISIBLE);

      // 通道标题处理, 游币通道余额和状态
      if (!item.name.contains(ResUtil
          .getString(ResUtil.getStringId("m4399_rec_channel_youbi")))) {
        item_remaind_money.setVisibility(View.GONE);
      } else {
        item_remaind_money.setVisibility(View.VISIBLE);
        if (balance.equals("-1")) {
          item_remaind_money
              .setText(ResUtil
                  .getString(ResUtil
                      .getStringId("m4399_rec_inquiry_refresh")));
        } else {
          // Example: a balance of "120" renders as the prefix, then "120" followed by the unit in
          // the font color, then the suffix, parsed with Html.fromHtml.
          String balanceText = ResUtil
              .getString(ResUtil
                  .getStringId("m4399_rec_remaind_money_pre"))
              + "<font color='#FD9615'>"
              + balance
              + ResUtil
              .getString(ResUtil.getStringId("m4399_rec_unit_youbi"))
              + "</font>"
              + ResUtil
              .getString(ResUtil
                  .getStringId("m4399_rec_remaind_money_after"));
          item_remaind_money
              .setText(Html.fromHtml(balanceText));
        }
      }

      // 处理三种状态
      if (item.isMaintaining()) {// 维护中
        item_arrow.setAlpha(0.5f);
        item_image.setAlpha(0.5f);
        item_text.setAlpha(0.5f);
        item_text.setTextColor(ResUtil.getColor(ResUtil
            .getColorId("m4399_rec_color_gray_bbbbbb")));
        item_label.setText(ResUtil
            .getString(ResUtil.getStringId("m4399_rec_in_maintained")));
        item_label
            .setBackgroundResource(ResUtil
                .getDrawableId("m4399_rec_channel_label_gray_bg"));

      } else if (item.getStatus() == -1) {// 不支持该金额
        item_arrow.setAlpha(0.5f);
        item_image.setAlpha(0.5f);
        item_text.setAlpha(0.5f);
        item_text.setTextColor(ResUtil.getColor(ResUtil
            .getColorId("m4399_rec_color_gray_bbbbbb")));
        item_label
            .setText(ResUtil
                .getString(ResUtil
                    .getStringId("m4399_rec_unsupport_money_recharge")));
        item_label
            .setBackgroundResource(ResUtil
                .getDrawableId("m4399_rec_channel_label_gray_bg"));
      } else {
        // Enabled rows are drawn at full opacity; the label is picked in order: coupon status 2,
        // coupon status 3, a custom label, otherwise hidden.
        item_arrow.setAlpha(1f);
        item_image.setAlpha(1f);
        item_text.setAlpha(1f);
        item_text.setTextColor(ResUtil.getColor(ResUtil
            .getColorId("m4399_rec_color_black_333333")));

        if (couponEnabled && item.getStatus() == 2) {
          // 不支持代金券
          item_label.setText(ResUtil
              .getString(ResUtil
                  .getStringId("m4399_rec_unsupport_coupon")));
          item_label
              .setBackgroundResource(ResUtil
                  .getDrawableId("m4399_rec_channel_label_green_bg"));
        } else if (couponEnabled && item.getStatus() == 3) {
          // 代金券转换
          item_label.setText(ResUtil
              .getString(ResUtil
                  .getStringId("m4399_rec_transform_coupon")));
          item_label
              .setBackgroundResource(ResUtil
                  .getDrawableId("m4399_rec_channel_label_green_bg"));
        } else if (!TextUtils.isEmpty(item.getLabel())) {
          // 自定义标签
          item_label.setText(item.getLabel());
          item_label
              .setBackgroundResource(ResUtil
                  .getDrawableId("m4399_rec_channel_label_bg"));
        } else {
          item_label.setVisibility(View.GONE);
        }

      }
      return convertView;
    }

  }

}
