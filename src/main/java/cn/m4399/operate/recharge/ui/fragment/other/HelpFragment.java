/*
 * Shows a help page with a navigation bar, a hotline entry, a copyable QQ entry and a fixed list
 * of six help topics. onCreateView inflates the layout and runs initViews, which sets up the bar,
 * finds the two entry views and fills the list, and only then bindClickListeners, which needs
 * those views to be set. Tapping the hotline opens the dialer, tapping the QQ entry copies its
 * text to the clipboard, and the bar's right action pushes the order history screen onto the back
 * stack.
 */
package cn.m4399.operate.recharge.ui.fragment.other;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.ClipboardUtil;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.operate.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.operate.ToastUtil;

public class HelpFragment extends BaseFragment {

  /**
   * Both are found in initViews; bindClickListeners dereferences them, so it has to run
   * afterwards.
   */
  private TextView clientPhone, customerQq;

  private void bindClickListeners() {

    clientPhone.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        // The number is the hotline string resource followed by ",3".
        Intent dialIntent = new Intent(
            Intent.ACTION_DIAL,
            Uri.parse("tel:"
                + ResUtil.getString(ResUtil
                .getStringId("m4399_rec_hotline_4399"))
                + ",3"));
        dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dialIntent);
      }
    });

    customerQq.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Copies the text the view currently shows, so the layout's text is what ends up on the
        // clipboard.
        ClipboardUtil.copy(customerQq.getText()
            .toString());
        String text = ResUtil.getString(ResUtil
            .getStringId("m4399_ope_copy_qq_success"));
        ToastUtil.show(text);
      }
    });
  }

  private void setupNavBar() {
    navBar = (RechargeNavBarView) rootView.findViewById(ResUtil.getId("nav"));
    navBar.setLeftText(ResUtil.getString(ResUtil.getStringId("m4399_rec_help_title")));
    navBar.setRightText(ResUtil.getString(ResUtil.getStringId("m4399_rec_my_order")));
    navBar.setRightArrowVisible(false);
    navBar.setOnClickListener(new RechargeNavBarView.OnNavClickListener() {
      @Override
      public void onLeftClick() {
        // Back is left to the activity, so it pops the back stack like the system key.
        getActivity().onBackPressed();
      }

      @Override
      public void onRightClick() {
        // 打开订单记录页
        HistoryRecordFragment fragment = new HistoryRecordFragment();
        FragmentTransaction transaction = getActivity()
            .getSupportFragmentManager().beginTransaction();
        // Replacing the shared container and adding to the back stack lets back return to this
        // page; commitAllowingStateLoss also commits after the activity has saved its state, at
        // the risk of losing the transaction on restore.
        transaction.replace(ResUtil.getId("frag_content"), fragment);
        transaction.addToBackStack(HistoryRecordFragment.class.getName());
        transaction.commitAllowingStateLoss();
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // When checkState() is true, the base view is returned and nothing is inflated or bound.
    if (checkState()) return super.onCreateView(inflater, container,
        savedInstanceState);
    rootView = inflater.inflate(ResUtil.getLayoutId("m4399_rec_help_layout"), container, false);
    // Views are looked up before listeners are attached to them.
    initViews();

    bindClickListeners();

    return rootView;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void initData() {
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void initViews() {
    setupNavBar();

    clientPhone = (TextView) rootView.findViewById(ResUtil
        .getId("client_phone"));
    customerQq = (TextView) rootView.findViewById(ResUtil
        .getId("rec_customer_qq"));
    ListView lv = (ListView) rootView.findViewById(ResUtil.getId("lv"));
    lv.setAdapter(new HelpAdapter());
  }

  class HelpAdapter extends BaseAdapter {

    /**
     * Rows have no meaningful id or item; the position alone picks the content.
     */
    public long getItemId(int position) {
      return 0;
    }

    public int getCount() {
      // Fixed at six to match switch cases 0 to 5; a position outside that range would show the
      // row layout's default text.
      return 6;
    }

    public Object getItem(int position) {
      return position;
    }

    public View getView(int position, View convertView,
        ViewGroup parent) {
      // A new row is inflated on every call and convertView is not used.
      View view = LayoutInflater.from(getActivity()).inflate(
          ResUtil.getLayoutId("m4399_rec_help_item"), null);
      TextView title = (TextView) view.findViewById(ResUtil
          .getId("title"));
      TextView content = (TextView) view.findViewById(ResUtil
          .getId("content"));

      // Each position maps to one fixed title and content string pair.
      switch (position) {
        case 0:
          title.setText(ResUtil
              .getString(ResUtil
                  .getStringId("m4399_rec_one_card_pass")));
          content.setText(ResUtil
              .getString(ResUtil
                  .getStringId("m4399_rec_one_card_pass_content")));
          break;
        case 1:
          title.setText(ResUtil
              .getString(ResUtil
                  .getStringId("m4399_rec_yidong_recharge")));
          content.setText(ResUtil
              .getString(ResUtil
                  .getStringId("m4399_rec_yidong_recharge_content")));
          break;
        case 2:
          title.setText(ResUtil
              .getString(ResUtil
                  .getStringId("m4399_rec_liantong_recharge")));
          content.setText(ResUtil
              .getString(ResUtil
                  .getStringId("m4399_rec_liantong_recharge_content")));
          break;
        case 3:
          title.setText(ResUtil
              .getString(ResUtil
                  .getStringId("m4399_rec_dianxin_recharge")));
          content.setText(ResUtil
              .getString(ResUtil
                  .getStringId("m4399_rec_dianxin_recharge_content")));
          break;
        case 4:
          title.setText(ResUtil
              .getString(ResUtil
                  .getStringId("m4399_rec_junka_recharge")));
          content.setText((ResUtil
              .getString(ResUtil
                  .getStringId("m4399_rec_junka_recharge_content"))));
          break;
        case 5:
          title.setText(ResUtil
              .getString(ResUtil
                  .getStringId("m4399_rec_youbi_recahrge")));
          content.setText(ResUtil
              .getString(ResUtil
                  .getStringId("m4399_rec_youbi_recahrge_content")));
          break;
      }

      return view;
    }
  }
}
