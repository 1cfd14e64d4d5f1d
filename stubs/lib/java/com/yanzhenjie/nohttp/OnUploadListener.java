// Stand-in for NoHttp's OnUploadListener (library not served): progress of one FileBinary part,
// called on the main thread with the what given to FileBinary.setUploadListener.
package com.yanzhenjie.nohttp;

public interface OnUploadListener {
    void onStart(int what);

    void onCancel(int what);

    void onProgress(int what, int progress);

    void onFinish(int what);

    void onError(int what, Exception exception);
}
