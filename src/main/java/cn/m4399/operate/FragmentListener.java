package cn.m4399.operate;

import cn.m4399.operate.recharge.ui.fragment.abs.BaseFragment;

/**
 * Told how a pay ended, with the PayResult's code.
 */
public interface FragmentListener {
    void onFailure(BaseFragment who, int code);

    void onSuccess(BaseFragment who, int code);
}
