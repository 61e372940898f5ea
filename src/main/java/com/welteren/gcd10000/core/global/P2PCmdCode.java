/*
 * Command code constants; CMD_RET_902 equals the 902 that DevicesOperate tests.
 */
package com.welteren.gcd10000.core.global;

/**
 * P2P命令号定义
 */
public class P2PCmdCode {

    //认证结果
    public final static int CMD_RET_AUTH = 11;
    //设备信息
    public final static int CMD_RET_DEV_INFO = 200;
    public final static int CMD_RET_MSG_NOTIFY = 21;
    public final static int CMD_RET_902 = 902;

}
