/*
 * Logs in to a users-center service and returns the token taken from the response. Endpoints,
 * store SN and credentials live in public static strings that callers must fill first. Whether
 * account is non-empty picks the login path, the body keys and the decode key. The token header is
 * passed through CryptoUtil.decodeToken and kept only if the result contains a hyphen; any failure
 * returns the empty string.
 */
package com.welteren.gcd10000.core.entity;

import com.welteren.gcd10000.core.util.CryptoUtil;
import com.welteren.gcd10000.core.util.RequestInterceptor;
import com.welteren.gcd10000.core.device.DeviceConstants;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ObsOkhttpManager {

    public static String testIpStoreUrl = ""; //门店域名测试服务器
    public static String testIpObsUrl = "";
    public static String fomalSaleDomainUrl = "";//销售端的正式域名
    public static String fomalStoreDomainUrl = "";//门店访问的正式域名
    public static String erpSn = "";//门店erp的sn号
    public static String account = "";//中台账号
    public static String passwd = "";//中台登录密码
    public static String userName = "";//门店的账户名


    /**
     * Built once in the static block with 10-second timeouts and the RequestInterceptor;
     * getLoginToken creates its own client, so none of these settings apply to the login call.
     */
    public static OkHttpClient okHttpClient;
    public static int errorCount =0;
    public static String token="";

    public static final String OBS_KEY ="OBS_KEY_PLACEHOLDER"; //密钥

    static {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10,TimeUnit.SECONDS)
                    .addInterceptor(new RequestInterceptor())
                    .build();
        }
    }

    /*获取中台的登录token*/
    /**
     * @param erpSn
     * @param username
     * @param passwd
     * @return token  相当于解密过的token   form
     * 中台地址 /users-center-server/api/v1/userCenter/login
     */

    public static String getLoginToken(String erpSn,String username, String passwd) {
        // Without a server URL no request is sent, and the caller gets the same empty result as
        // for any other failure.
        if(DeviceConstants.serverUrl.length()<=0){
            return "";
        }
        JSONObject json = new JSONObject();
        // A JSONException here is swallowed, so the body is still posted with whatever keys were
        // added before it.
        try {
            json.accumulate("sn", erpSn);
            // A non-empty account field selects third-party login, sending sn and thirdAccount,
            // filled from the username parameter rather than account; otherwise sn, account and
            // pwd are sent.
            if(account.length()>0) {
                json.accumulate("thirdAccount", username);
            }else {
                json.accumulate("account", username);
                json.accumulate("pwd", passwd);
            }
        } catch (Exception e) {

        }
        String key = json.toString();
        RequestBody rquestBody = FormBody.create(MediaType.parse("application/json; charset=utf-8"), key);
        String url ="";
        // The same account test as above, so the third-login path is always paired with the
        // thirdAccount body.
        if(account.length()>0) {
            url = DeviceConstants.serverUrl + "/users-center-server"+"/api/v1/userCenter/third-login";
        }else{
            url = DeviceConstants.serverUrl + "/users-center-server"+"/api/v1/userCenter/login";
        }
        Request request = new Request.Builder().url(url).post(rquestBody).build();
        // execute blocks until a response arrives or a timeout expires, so this method must run
        // off the main thread.
        Call call = new OkHttpClient().newCall(request);
        try (Response response = call.execute()) {
            if(response!=null&&response.isSuccessful()){

                String token = response.header("token");
                if (token != null && token.length() > 0) {
                    String team_key = "";
                    // The decode key is account + OBS_KEY in third-party mode, else the userName
                    // field + OBS_KEY.
                    if(account.length()>0) {
                        team_key = account + OBS_KEY;
                    }else{
                        team_key = userName + OBS_KEY;
                    }
                    token = CryptoUtil.decodeToken(token, team_key);
                    // A decoded value without a hyphen counts as a failed login and falls through
                    // to the empty result.
                    if(token.contains("-")) {
                        return token;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }






}
