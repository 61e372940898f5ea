/*
 * Callback of HttpPostTask, called on the main thread: onStart, then onSuccess or onFailure, then
 * onFinish. Implementors override either set of names: onFailure passes on to onError, and
 * onFinish to onComplete and onFinished.
 */
package com.megvii.cubelive.network.http;

public abstract class HttpCallback {

    public void onStart() {
    }

    /**
     * data is the "data" field of a reply whose "code" is "0", as text.
     */
    public void onSuccess(Object data) {
    }

    /**
     * code and data are those of the reply, message its "error" field; when no reply came, code is
     * "-1".
     */
    public void onFailure(String code, String data, String message) {
        onError(code, data, message);
    }

    public void onError(String code, String data, String message) {
    }

    public void onFinish() {
        onComplete();
        onFinished();
    }

    public void onComplete() {
    }

    public void onFinished() {
    }
}
