package com.megvii.cubelive.callback;

/**
 * 操作结束后的回调接口
 */
public interface FinishCallback {
    /**
     * 操作执行结束
     */
    void onFinished();
}
