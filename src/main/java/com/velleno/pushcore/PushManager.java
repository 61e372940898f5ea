/*
 * Coordinates push registration and device subscription through one shared instance. init reads
 * the token saved in default SharedPreferences; when none is stored, it asks PushCommandV2 for a
 * DPS token, saves it, starts the DPS service intent and reports INIT_SUCCESS or INIT_FAIL to the
 * caller's Handler. subOrUnSub depends on that saved token: it copies the token and the app name
 * into the PushCommandV2 and PushCommandV3 singletons and hands the request to one of them
 * according to the device id prefix. The static helpers parse FCM payload text, validate a
 * device's P2P reply and look for a running service.
 */
package com.velleno.pushcore;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.megvii.cubelive.util.LogUtil;
import com.velleno.utils.PushLog;
import com.velleno.utils.xml.HttpUtils;
import com.megvii.cubelive.model.xmlconfig.P2PV2;
import com.velleno.utils.xml.XmlUtils;

import java.util.List;

import org.json.JSONObject;

public class PushManager {
    private String fcm_token = "";
    public String serviceClassName = "";
    public String serviceIntentString = "";

    private static volatile PushManager instance = null;
    private PushManager(){}
    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static PushManager getInstance(){
        if(instance == null){
            synchronized (PushManager.class){
                if(instance == null){
                    instance = new PushManager();
                }
            }
        }
        return instance;
    }

    /**
     * Set by init from the caller's handler and used to post the delayed FCM token check.
     */
    private Handler targetHandler;
    //申请fcm认证
    private static boolean isGoogleSupport = false;
    public boolean isSupportSub(String did) {
        return true;
    }
    private void fcmPrepare(String gAPP_Name,String sub_token){
        PushCommandV2.getInstance().gAPP_Name = gAPP_Name;
        PushCommandV2.getInstance().sub_token = sub_token;
        PushCommandV2.getInstance().AG_Name = "FCM";
        PushCommandV3.getInstance().gAPP_Name = gAPP_Name;
        PushCommandV3.getInstance().sub_token = sub_token;
        PushCommandV3.getInstance().gAG_Name = "FCM";
    }

    /**
     * Points both command singletons at the same app name and token with agent name DPS; the two
     * classes name the agent field differently (AG_Name and gAG_Name).
     */
    private void dpsPrepare(Context context,String gAPP_Name,String sub_token){
        PushCommandV2.getInstance().gAPP_Name = gAPP_Name;
        PushCommandV2.getInstance().sub_token = sub_token;
        PushCommandV2.getInstance().AG_Name = "DPS";
        PushCommandV3.getInstance().gAPP_Name = gAPP_Name;
        PushCommandV3.getInstance().sub_token = sub_token;
        PushCommandV3.getInstance().gAG_Name = "DPS";
    }
    //始终不使用google服务
    private boolean checkGoogleServiceEnable(Context context){
        // Because this returns false, init never takes the FCM branch and always goes through the
        // DPS token path.
        return false;
    }
    //申请Token
    private void initFCMToken(){
        // The token arrives later in the success callback, so init checks fcm_token after a fixed
        // delay instead of reading it here; on failure fcm_token stays empty.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult result) {
                fcm_token = result.getToken();
                isGoogleSupport = true;
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

            }
        });
    }
    private int notiImgRes = 0;
    private int notiTitleRes = 0;
    private int notiContentRes = 0;

    /**
     * Makes init run once per instance; later calls return without sending any message to their
     * handler.
     */
    private boolean isInit = false;
    //初始化推送token
    public void init(Context context,Handler handler){
        if(isInit){
            return;
        }
        isInit = true;
        PushManager.getInstance().targetHandler = handler;
        // One Message is obtained up front, and every branch sends it once, either right away or
        // from the delayed runnable.
        final Message msg = handler.obtainMessage();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String previous = sp.getString(PushConstants.TOKEN_SAVE_NAME,"");
        // A stored token longer than 60 characters counts as FCM and only success is reported; a
        // shorter non-empty token, for example one of 40 characters, counts as DPS and the DPS
        // service is started again.
        if(previous.length() > 60){//fcm
            msg.what = PushConstants.INIT_SUCCESS;
            msg.sendToTarget();
        }else if(previous.length() > 0){//dps
            msg.what = PushConstants.INIT_SUCCESS;
            msg.sendToTarget();
            startDPSService(context);
        }else {
            if(checkGoogleServiceEnable(context)){
                initFCMToken();
                // Waits 5 seconds for initFCMToken's callback; if no token has arrived by then, it
                // falls back to a DPS token so the handler still gets a result.
                targetHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(fcm_token == null || fcm_token.length() == 0){
                            String dpsToken = initDPSToken();
                            if(dpsToken!=null && dpsToken.length() > 0){
                                sp.edit().putString(PushConstants.TOKEN_SAVE_NAME,dpsToken).apply();
                                msg.what = PushConstants.INIT_SUCCESS;
                                startDPSService(context);
                            }else {
                                msg.what = PushConstants.INIT_FAIL;
                            }
                            msg.sendToTarget();
                        }else {
                            sp.edit().putString(PushConstants.TOKEN_SAVE_NAME,fcm_token).apply();
                            msg.what = PushConstants.INIT_SUCCESS;
                            msg.sendToTarget();
                        }
                    }
                },5*1000);
            }else {
                // With nothing saved, a DPS token is requested right away; it is saved and the
                // service started only when the token is non-empty, otherwise INIT_FAIL is sent
                // and the preference stays empty.
                String dpsToken = initDPSToken();
                if(dpsToken!=null && dpsToken.length() > 0){
                    msg.what = PushConstants.INIT_SUCCESS;
                    sp.edit().putString(PushConstants.TOKEN_SAVE_NAME,dpsToken).apply();
                    startDPSService(context);
                }else {
                    msg.what = PushConstants.INIT_FAIL;
                }
                msg.sendToTarget();
            }
        }
    }

    private String initDPSToken(){
        String token = PushCommandV2.getInstance().getDPSToken();
        String ret = "";
        if (token.length() > 0){
            ret = token;
        }
        return ret;
    }

    private void startDPSService(Context context){
        Intent intent = new Intent();
        // The explicit action plus setPackage keep the intent inside this app; startId carries the
        // current time in milliseconds as text, so each start gets a different value.
        intent.setAction("com.torbemex.ppcs_api.ZWDPSService.START_SERVICE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("startId",System.currentTimeMillis()+"");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }else {
            context.startService(intent);
        }
    }

    public boolean checkDidValid(String returnInfo){
        boolean isValid = false;
        // Strips the HTTP headers, parses the P2P list and keeps the last entry whose ID is "1";
        // the device is valid only if that entry's UUID contains '#'. If no entry has that ID, or
        // its UUID has no '#', the result is false.
        String responseXML = HttpUtils.getResponseXML(returnInfo);
        List<P2PV2> allP2P = XmlUtils.parseP2p(responseXML);
        P2PV2 p2P = null;
        for (int i=0;i<allP2P.size();i++){
            if("1".equals((allP2P.get(i)).id)){
                p2P = allP2P.get(i);
            }
        }
        if(p2P != null && p2P.uuid != null && p2P.uuid.contains("#")){
            isValid = true;
        }
        return  isValid;
    }

    public static boolean isServiceExisted(Context context, String className) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (serviceList == null || serviceList.size() == 0) return false;
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className) == true) {
                return true;
            }
        }
        return false;
    }

    public void setReceiveService(String serviceClassName,String serviceIntentString){
        this.serviceClassName = serviceClassName;
        this.serviceIntentString = serviceIntentString;
    }

    public void subOrUnSub(Context context, Handler handler, String appName, String did, boolean isSub,String agName){
        // Reads the token saved by init; when it is empty the request is only logged and the
        // handler gets no message.
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString(PushConstants.TOKEN_SAVE_NAME,"");
        if(token.length() > 0){
            dpsPrepare(context, appName, token);
            // The text before the first '-' picks the protocol: for example, did "AI01-XYZ" gives
            // "AI01", which contains "AI" and goes to PushCommandV3 with agName; any other prefix
            // uses PushCommandV2, which takes no agName.
            String deviceType = did.split("-")[0];
            if (deviceType != null && deviceType.contains("AI")) {
                PushCommandV3.getInstance().subOrUnSub(handler, did, isSub,agName);
            } else {
                PushCommandV2.getInstance().subOrUnSub(handler, did, isSub);
            }
        }else {
            PushLog.e("push_","token is null --- not init");
        }
    }
    /**
     *解析
     */
    public static String[] parseFCMPush(String message){
        if(message!=null && message.length() > 0){
            try {
                // Fields are cut at fixed markers: content runs from after "body=" to the last
                // '}', and the payload runs from after "payload=" to the first ','. For example,
                // "{payload=abc, body=hi}" gives content "hi" and payload "abc". If a marker is
                // missing, the cut lands in the wrong place, and when the indices end up out of
                // order, substring throws and the method returns three empty strings.
                int index1 = message.indexOf("payload=");
                int index2 = message.indexOf(",");
                int index8 = message.indexOf("body=");
                int index9 = message.lastIndexOf("}");
                String content = "";
                content = message.substring(index8+5,index9);

                String parseContent = message.substring(index1+8,index2);
                String subSource = parseContent;


                String fileUrl = "";
                // Only a payload containing "Sub_payload" is parsed as JSON; its Sub_payload value
                // replaces the raw payload as the second result.
                if(parseContent.contains("Sub_payload")){
                    JSONObject jsonObject = new JSONObject(parseContent);
                    subSource = jsonObject.optString("Sub_payload");
                    JSONObject SPS = null;
                    try {
                       SPS = jsonObject.getJSONObject("SPS");
                    }catch (Exception e){
                        LogUtil.reportException(e);
                    }
                    if(SPS!=null){
                       String DLInfo = SPS.optString("DLInfo");
                       String fileName = SPS.optString("FileName");
                       SPS.optInt("FileSize");
                       String[] rows = DLInfo.split("P");
                       if(fileName!=null && fileName.length() > 0 && rows!=null && rows.length > 1){
                           fileUrl = "http://"+rows[1]+"/"+fileName;
                       }
                    }
                }
                return new String[]{content,subSource,fileUrl};
            }catch (Exception e){
                LogUtil.reportException(e);
                Log.e("fcm","Error json parser:"+e.toString());
            }
            return new String[]{"","",""};
        }else {
            return new String[]{"","",""};
        }
    }

    //设置日志级别
    public void setPushLogLevel(int level){
        // Changes the static threshold in PushLog, so it affects every caller; levels run from 1
        // (verbose) to 6 (nothing logged).
        PushLog.selLevel(level);
    }
    //版本
    public String getVersion() {
        return "1.0.1_200227";
    }

    public int getNotiImgRes() {
        return notiImgRes;
    }

    public void setNotiImgRes(int notiImgRes) {
        this.notiImgRes = notiImgRes;
    }

    public int getNotiTitleRes() {
        return notiTitleRes;
    }

    public void setNotiTitleRes(int notiTitleRes) {
        this.notiTitleRes = notiTitleRes;
    }

    public int getNotiContentRes() {
        return notiContentRes;
    }

    public void setNotiContentRes(int notiContentRes) {
        this.notiContentRes = notiContentRes;
    }
}
