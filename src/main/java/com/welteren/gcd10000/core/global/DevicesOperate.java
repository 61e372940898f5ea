/*
 * Entry point for raw command packets received from devices. receiveCommand checks the 16-byte
 * header, reads the codes and payload length, and decodes the payload as UTF-8. It posts a
 * RecvCmdBean on the RxBus topic "rxbus_dev_cmd", then passes the data to
 * DevicesManage.receiveCmd. setCallBack stores one listener both here and in DevicesManage, so
 * both share it.
 */
package com.welteren.gcd10000.core.global;

import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.P2PInterface.IReceiveSettingListener;
import com.megvii.cubelive.rxbus.RxBus;
import com.megvii.cubelive.util.LogUtil;

import java.io.UnsupportedEncodingException;

/**
 * 设备操作对象
 */
public class DevicesOperate {
    private static final String TAG = "DevicesOperate";
    private static DevicesOperate manager;
    /**
     * Static, so each new listener replaces the earlier one for every caller.
     */
    static IReceiveSettingListener mSettingListener;
    private static String tag_902 ="";
    private DevicesOperate() {

    }

    /**
     * The check and the creation both run under the class lock, so only one instance is created.
     */
    public static DevicesOperate getInstance() {
        synchronized (DevicesOperate.class) {
            if (manager == null) {
                synchronized (DevicesOperate.class) {
                    manager = new DevicesOperate();
                }
            }
            return manager;
        }
    }

    private static void receiveCmd(String strDID, int iSysCode, int iCmdCode, int iCmdLength, String strResult) {

        LogUtil.logDebug("vcLog_command_","rececmd2:" +strResult);
        if (mSettingListener != null) {
            if (0xFF0001A3 == iSysCode) {
                switch (iCmdCode) {
                    case P2PCmdCode.CMD_RET_AUTH:
                    case P2PCmdCode.CMD_RET_DEV_INFO:
                        break;
                    case P2PCmdCode.CMD_RET_902:
                        if(mSettingListener!=null){
                            mSettingListener.getSetConfigByHttp(strDID,strResult,tag_902);
                        }
                        break;
                }
            }
        }
    }

    /**
     * @param strDID    设备did
     * @param buf       返回的信息 byte[]
     */
    public static void receiveCommand( String strDID,byte[] buf) {
        // Null or shorter than the 16-byte header: the packet is dropped silently.
        if(buf == null || buf.length < 16){
            return;
        }
        // Bytes 12 to 15 hold the payload length, and bytes 0 to 3 and 4 to 5 hold the system and
        // command codes.
        int dataLen = PublicFunction.getLong(buf,12,15);
        // For a 40-byte buffer the largest accepted length is 40 - 16 = 24.
        if(dataLen<=0 || dataLen > buf.length - 16){

            return;
        }
        int iSysCode = PublicFunction.getLong(buf,0,3);
        int iCmdCode = PublicFunction.getLong(buf,4,5);
        String strResult = null;
        //拿到buf[16]后数据长度为 iCmdLength
        try {
            strResult = new String(buf, 16,dataLen , "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.reportException(e);
            return;
        }
        LogUtil.logDebug("vcLog_command_","did:"+strDID+"  code:"+iCmdCode+"  data:"+strResult);

        RxBus.getInstance().post("rxbus_dev_cmd",new RecvCmdBean(strDID,iSysCode,iCmdCode,dataLen,strResult,buf));
        // Only command 902 passes the raw buffer on; other commands pass null, though the RxBus
        // event always carries buf.
        if(902 == iCmdCode){
            DevicesManage.receiveCmd(strDID, iSysCode, iCmdCode, dataLen, strResult, buf);
        }else {
            DevicesManage.receiveCmd(strDID, iSysCode, iCmdCode, dataLen, strResult, null);
        }
    }

    public void setCallBack(IReceiveSettingListener listener) {
        mSettingListener = listener;
        DevicesManage.mSettingListener = listener;
    }


}
