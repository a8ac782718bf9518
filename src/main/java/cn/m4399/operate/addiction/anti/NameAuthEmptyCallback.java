/*
 * Gives IdVerifier.verify a result handler with an empty body, so confirming starts no further
 * step here.
 */
package cn.m4399.operate.addiction.anti;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ApiResult;
import cn.m4399.operate.ResultCallback;

class NameAuthEmptyCallback implements ResultCallback<ApiResponse> {

    @Override
    public void onResult(ApiResult<ApiResponse> result) {
        // The verification result is ignored here.
    }

}
