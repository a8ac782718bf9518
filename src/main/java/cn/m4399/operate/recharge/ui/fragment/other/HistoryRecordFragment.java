/*
 * Shows the user's recharge orders, one text row per order. The view is built first, with a nav
 * bar whose left text goes back. An HTTP request keyed by the auth session's state then fetches
 * the orders and fills the list when it answers. The view is returned at once, and the list stays
 * empty until the callback runs. A failed request only shows a toast.
 */
package cn.m4399.operate.recharge.ui.fragment.other;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ApiResult;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ToastUtil;
import cn.m4399.operate.recharge.model.PayResult;
import cn.m4399.operate.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.operate.support.network.HttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's recharge orders, newest first.
 */
public class HistoryRecordFragment extends Fragment {
    private static final String URL = "https://m.sdk-api.example/openapiv2/recharge-history.html";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResUtil.getLayoutId("m4399_rec_history_fragment"), container, false);
        RechargeNavBarView navBar = (RechargeNavBarView) rootView.findViewById(ResUtil.getId("nav"));
        navBar.setLeftText(ResUtil.getString(ResUtil.getStringId("m4399_rec_my_order")));
        // The right text and its arrow are hidden, so the empty onRightClick below is never
        // reached from them.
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
        final ListView list = (ListView) rootView.findViewById(ResUtil.getId("lv"));
        HttpRequest.get().url(URL)
                .query("state", DeviceEncoder.getInstance().authSession().state)
                .execute(ApiResponse.class, new ResultCallback<ApiResponse>() {
                    @Override
                    public void onResult(ApiResult<ApiResponse> result) {
                        // On failure the message is toasted and the list gets no adapter.
                        if (!result.isSuccess()) {
                            ToastUtil.show(result.getMessage());
                            return;
                        }
                        JSONArray orders = result.getData().getJson().optJSONArray("orders");
                        List<String> rows = new ArrayList<>();
                        // A missing "orders" array gives an empty list rather than an error, since
                        // the null check ends the loop before any read.
                        for (int i = 0; orders != null && i < orders.length(); i++) {
                            JSONObject o = orders.optJSONObject(i);
                            // Each row fills the string resource m4399_rec_history_row with the
                            // time, subject, amount and channel, and with the message that
                            // PayResult gives for the order's status code.
                            rows.add(ResUtil.getString(ResUtil.getStringId("m4399_rec_history_row"),
                                    o.optString("time"), o.optString("subject"), o.optString("amount"),
                                    o.optString("channel"), PayResult.resultMessage(o.optInt("status"))));
                        }
                        // The adapter is set once per response and uses the list's own context.
                        list.setAdapter(new ArrayAdapter<>(list.getContext(), android.R.layout.simple_list_item_1, rows));
                    }
                });
        return rootView;
    }
}
