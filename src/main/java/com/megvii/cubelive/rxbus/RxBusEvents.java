/*
 * Shared string keys for RxBus.observe and RxBus.post, so a producer and its consumers meet on the
 * same key. Every value is distinct, so posts under one key never reach observers of another.
 */
package com.megvii.cubelive.rxbus;

public class RxBusEvents {

    /** 首页刷新 */
    public static final String homeRefresh = "rxbus_home_refresh";
    /** 设备-手机 连接状态 */
    public static final String devConnectState = "rxbus_dev_connect_state";

    /** PUSH 记录刷新 */
    public static final String pushUpdate = "rxbus_push_update";

    /** push 状态 */
    public static final String pushState = "rxbus_push_state";

    /** 设备命令 */
    public static final String devCmd = "rxbus_dev_cmd";

    /** 推送图片更新 */
    public static final String pushImgUpdate = "rxbus_push_img_update";

    /** collect 图片更新 */
    public static final String collectImgUpdate = "rxbus_collect_img_update";

    /** 文件数更新 */
    public static final String fileNumUpdate = "rxbus_file_num_update";
}
