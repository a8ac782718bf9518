/*
 * Receives the ApiResult of an asynchronous request, as EventReporter and SmsPresenter use it.
 */
package cn.m4399.operate;

public interface ResultCallback<T> {
    void onResult(ApiResult<T> result);
}
