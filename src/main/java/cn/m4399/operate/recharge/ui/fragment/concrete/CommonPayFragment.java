package cn.m4399.operate.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.ResUtil;
import cn.m4399.operate.recharge.ui.fragment.abs.TypeFragment;

/**
 * The pay page of a web channel: amount, price, account and the pay button.
 */
public class CommonPayFragment extends TypeFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (checkState()) return super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(ResUtil.getLayoutId("m4399_rec_page_pay"), container, false);
        initViews();
        return rootView;
    }
}
