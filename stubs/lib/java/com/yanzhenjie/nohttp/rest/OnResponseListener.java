// Stand-in for NoHttp's OnResponseListener (library not served): called on the main thread,
// onStart first and onFinish last.
package com.yanzhenjie.nohttp.rest;

public interface OnResponseListener<T> {
    void onStart(int what);

    void onSucceed(int what, Response<T> response);

    void onFailed(int what, Response<T> response);

    void onFinish(int what);
}
