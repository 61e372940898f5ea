/*
 * Shared keys and result codes for push subscription; the string keys name preference or extra
 * entries, and the integer codes are placed in Message.what for a caller's Handler.
 */
package com.velleno.pushcore;

public class PushConstants {
    // 订阅token保存的键名
    public static final String TOKEN_SAVE_NAME = "sub_token";

    public static final String SUB_APP_NAME = "CubeLive";
    // 订阅哪上did
    public static final String SUB_DID = "sub_did";
    // 是否是订阅还是取消订阅
    public static final String BOOL_ISSUB = "bool_issub";

    // 订阅回复
    public static final int SUB_SUCCESS = 0x3ea;
    public static final int SUB_ERROR = 0x3e9;

    /**
     * PushManager.init reports one of these two codes to the handler it is given.
     */
    public static final int INIT_SUCCESS = 0x3eb;
    public static final int INIT_FAIL = 0x3ec;

    public static final int CHK_SUCCESS = 0x3ed;
    public static final int CHK_FAIL = 0x3ee;

    public static final String SUB_LIST = "sub_list";
    public static final String SUB_AG_NAME = "sub_ag_name";
}
