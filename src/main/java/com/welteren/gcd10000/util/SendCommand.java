/*
 * Passes a device ID, user and password on to DevicesManage's cmd902.
 */
package com.welteren.gcd10000.util;

import com.welteren.gcd10000.core.global.DevicesManage;

public class SendCommand {

	public static void cmd902(String devId, String usr, String psw) {
		DevicesManage.getInstance().cmd902(devId, usr, psw);
	}
}
