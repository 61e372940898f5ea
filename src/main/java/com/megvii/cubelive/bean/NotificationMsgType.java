/*
 * Assigns fixed int codes to notification and alarm kinds, so that code sending a notification and
 * code receiving it can compare the type against one named constant; the class holds nothing but
 * these constants.
 */
package com.megvii.cubelive.bean;

public class NotificationMsgType {

	public final static int NOTIFICATION_TYPE_HIGH_TEMPERATURE = 0; //高温报警

	public final static int NOTIFICATION_TYPE_REC_ERR = 1;  //录像异常

	public final static int NOTIFICATION_TYPE_DISK_ERR = 2;  //硬盘异常

	public final static int NOTIFICATION_TYPE_DISK_FULL = 3;  //硬盘满

	public final static int NOTIFICATION_TYPE_NETWORK_ERR = 4;  //网络异常

	public final static int NOTIFICATION_TYPE_LOCAL_INPUT = 5;  //本地输入

	public final static int NOTIFICATION_TYPE_IPC_INPUT = 6;  //IPC输入

	public final static int NOTIFICATION_TYPE_POE = 7;

	public final static int NOTIFICATION_TYPE_VD_LOSE = 8;  //视频丢失

	public final static int NOTIFICATION_TYPE_VD_SHELTER = 9;  //遮挡报警

	public final static int NOTIFICATION_TYPE_MOTION_ALARM = 10;  //移动侦测

	/**
	 * The codes are not contiguous: 11, 13, 15 and 17 have no constant here and 100 stands far
	 * apart, so the codes cannot be used as dense array indices or walked through by range.
	 */
	public final static int NOTIFICATION_TYPE_TESTING = 12;  //测试

	public final static int NOTIFICATION_TYPE_DISTINUISH = 14;  //辨识失败告警

	public final static int NOTIFICATION_TYPE_STANGER = 16;  //陌生人告警

	public final static int NOTIFICATION_TYPE_Z_WARN = 18;  //僵尸告警

	public final static int NOTIFICATION_TYPE_B_WARN = 19;  //黑名单告警

	public final static int NOTIFICATION_TYPE_MAN_OVER_WARN = 20;  //人员设备超限告警

	public final static int NOTIFICATION_TYPE_MAN_IN_WARN = 21;  //入场人脸告警

	public final static int NOTIFICATION_TYPE_CAR_OVER_WARN = 22;  //车辆超限告警

	public final static int NOTIFICATION_TYPE_CAR_IN_WARN = 23;  //车辆告警

	public final static int NOTIFICATION_TYPE_PEOPLE_DETECT = 100;  //人体检测

}
