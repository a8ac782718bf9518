package cn.m4399.operate.addiction.anti;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ApiResult;
import cn.m4399.operate.ResultCallback;

class NameAuthEmptyCallback implements ResultCallback<ApiResponse> {

    final NameAuthClickListener clickListener;

    NameAuthEmptyCallback(NameAuthClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResult(ApiResult<ApiResponse> f) {
        // The verification result is ignored here.
    }

}
