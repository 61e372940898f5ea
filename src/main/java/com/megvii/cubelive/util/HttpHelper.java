/*
 * Sends blocking HTTP GET, POST and DELETE requests, building a new Apache DefaultHttpClient for
 * each call with 10-second connect and read timeouts, a JSON Content-Type header and, when
 * MyApplication.token is set, a token header. GET and DELETE turn a flat JSON object into a
 * URL-encoded query string, while POST sends the JSON text as the body. Every request method
 * returns the response body only on status 200, and the string "-1" on any other status or
 * exception, so callers compare against that value. The WithRefresh variants read and update the
 * static token, tokenTime and tokenLifetime on MyApplication before delegating. requestAsync runs
 * a request on a pool thread and reports the result through a Handler.
 */
package com.megvii.cubelive.util;

import com.megvii.cubelive.network.http.ApiConfig;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.welteren.core.utils.HttpOperate;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.megvii.cubelive.MyApplication;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {
    private static final String TAG = "r0";
    /**
     * Method codes for requestAsync, where any value other than TYPE_POST is sent as a GET;
     * fetchWithParams passes its type straight to HttpOperate.getEntity.
     */
    public static final int TYPE_GET = 1;
    public static final int TYPE_POST = 2;

    /**
     * Milliseconds, used as both the socket read timeout and the connect timeout on every client
     * built here.
     */
    private static final int SOCKET_TIMEOUT = 10000;
    private static final int CONNECT_TIMEOUT = 10000;

    /**
     * Turns each top-level key of json into a name/value pair, with each value read through
     * getString as a string, and hands the list and type to HttpOperate.getEntity. The entity is
     * read with EntityUtils' default charset. A null or empty json sends no pairs, and any
     * exception, including malformed json, yields "-1".
     */
    public static String fetchWithParams(String url, int type, String json) {
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            if (json != null && !"".equals(json)) {
                JSONObject obj = new JSONObject(json);
                Iterator<?> keys = obj.keys();
                while (keys.hasNext()) {
                    Object key = keys.next();
                    String paramValue = obj.getString(key.toString());
                    NameValuePair nameValuePair = new BasicNameValuePair(key.toString(), paramValue);
                    params.add(nameValuePair);
                }
            }
            HttpEntity resEntity = HttpOperate.getEntity(url, params, type);
            return EntityUtils.toString(resEntity);
        } catch (Exception e) {
            Log.e(TAG, "exception" + e.toString(), e);
        }
        return String.valueOf(-1);
    }

    public static String getJson(String url, String json) {
        DefaultHttpClient mHttpClient = null;
        try {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
            mHttpClient = new DefaultHttpClient(httpParams);
            mHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECT_TIMEOUT);
            mHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
            // Credentials are set for AuthScope.ANY, so they are offered to whatever host or realm
            // challenges; with a null username no credentials are set at all.
            if (ErpConstants.WELTEREN_USERNAME != null) {
                AuthSchemeRegistry authregistry = new AuthSchemeRegistry();
                authregistry.register(AuthPolicy.DIGEST, new DigestSchemeFactory());
                UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
                        ErpConstants.WELTEREN_USERNAME, ErpConstants.WELTEREN_PASSWORD);
                mHttpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, credentials);
            }
            HttpGet getMethod = new HttpGet(url);
            getMethod.addHeader("Content-Type", "application/json;charset=utf-8;");
            // The token header is left out when the token is null or empty.
            if (!TextUtils.isEmpty(MyApplication.token)) {
                getMethod.addHeader("token", MyApplication.token);
            }
            try {
                if (json != null && !"".equals(json)) {
                    JSONObject obj = new JSONObject(json);
                    Iterator<?> keys = obj.keys();
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    while (keys.hasNext()) {
                        Object key = keys.next();
                        String paramValue = obj.getString(key.toString());
                        NameValuePair nameValuePair = new BasicNameValuePair(key.toString(), paramValue);
                        params.add(nameValuePair);
                    }
                    // The token appears in this log line only as ***.
                    LogUtil.logDebug("vcLog_http", "get \nurl:" + url + "\n" + "token:***" + "\n" + "body:" + params);
                    HttpEntity postParams = new UrlEncodedFormEntity(params, "UTF-8");
                    getMethod.setURI(new URI(getMethod.getURI().toString() + "?" + EntityUtils.toString(postParams)));
                }
            } catch (JSONException e) {
                Log.e(TAG, e.toString(), e);
            }
            // Blocks the calling thread for up to the timeouts, so on Android this must not be
            // called on the main thread.
            HttpResponse response = mHttpClient.execute(getMethod);
            int status = response.getStatusLine().getStatusCode();
            // The body is read before the status check so that error responses are logged too; a
            // non-200 body is then dropped and "-1" returned.
            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
            LogUtil.logDebug("vcLog_http", "get \n" + "status:" + status + "\n" + "response:" + result);
            if (status == HttpStatus.SC_OK) {
                return result;
            }
        } catch (Exception e) {
            Log.e(TAG, "exception" + e.toString(), e);
        } finally {
            if (mHttpClient != null) {
                mHttpClient.getConnectionManager().shutdown();
            }
        }
        return String.valueOf(-1);
    }

    /**
     * Uses the same client setup as getJson, but sends json unchanged as a UTF-8 request body;
     * with null or empty json the POST has no body.
     */
    public static String postJson(String url, String json) {
        DefaultHttpClient mHttpClient = null;
        try {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
            mHttpClient = new DefaultHttpClient(httpParams);
            mHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECT_TIMEOUT);
            mHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
            if (ErpConstants.WELTEREN_USERNAME != null) {
                AuthSchemeRegistry authregistry = new AuthSchemeRegistry();
                authregistry.register(AuthPolicy.DIGEST, new DigestSchemeFactory());
                UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
                        ErpConstants.WELTEREN_USERNAME, ErpConstants.WELTEREN_PASSWORD);
                mHttpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, credentials);
            }
            HttpPost postMethod = new HttpPost(url);
            postMethod.addHeader("Content-Type", "application/json;charset=utf-8;");
            if (!TextUtils.isEmpty(MyApplication.token)) {
                postMethod.addHeader("token", MyApplication.token);
            }
            if (json != null && !"".equals(json)) {
                LogUtil.logDebug("vcLog_http", "post \nurl:" + url + "\n" + "token:***" + "\n" + "body:" + json);
                StringEntity postParams = new StringEntity(json, "UTF-8");
                postParams.setContentEncoding("UTF-8");
                postParams.setContentType("application/json;charset=utf-8;");
                postMethod.setEntity(postParams);
            }
            HttpResponse response = mHttpClient.execute(postMethod);
            int status = response.getStatusLine().getStatusCode();
            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
            LogUtil.logDebug("vcLog_http", "post \n" + "status:" + status + "\n" + "response:" + result);
            if (status == HttpStatus.SC_OK) {
                return result;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        } finally {
            if (mHttpClient != null) {
                mHttpClient.getConnectionManager().shutdown();
            }
        }
        return String.valueOf(-1);
    }

    /**
     * Mirrors getJson for DELETE: the json keys become a query string appended to url rather than
     * a request body.
     */
    public static String deleteJson(String url, String json) {
        DefaultHttpClient mHttpClient = null;
        try {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
            mHttpClient = new DefaultHttpClient(httpParams);
            mHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECT_TIMEOUT);
            mHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
            if (ErpConstants.WELTEREN_USERNAME != null) {
                AuthSchemeRegistry authregistry = new AuthSchemeRegistry();
                authregistry.register(AuthPolicy.DIGEST, new DigestSchemeFactory());
                UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
                        ErpConstants.WELTEREN_USERNAME, ErpConstants.WELTEREN_PASSWORD);
                mHttpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, credentials);
            }
            HttpDelete deleteMethod = new HttpDelete(url);
            deleteMethod.addHeader("Content-Type", "application/json;charset=utf-8;");
            if (!TextUtils.isEmpty(MyApplication.token)) {
                deleteMethod.addHeader("token", MyApplication.token);
            }
            try {
                if (json != null && !"".equals(json)) {
                    JSONObject obj = new JSONObject(json);
                    Iterator<?> keys = obj.keys();
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    while (keys.hasNext()) {
                        Object key = keys.next();
                        String paramValue = obj.getString(key.toString());
                        NameValuePair nameValuePair = new BasicNameValuePair(key.toString(), paramValue);
                        params.add(nameValuePair);
                    }
                    LogUtil.logDebug("vcLog_http", "delete \nurl:" + url + "\n" + "token:***" + "\n" + "body:" + params);
                    HttpEntity postParams = new UrlEncodedFormEntity(params, "UTF-8");
                    deleteMethod.setURI(new URI(deleteMethod.getURI().toString() + "?" + EntityUtils.toString(postParams)));
                }
            } catch (JSONException e) {
                Log.e(TAG, e.toString(), e);
            }
            HttpResponse response = mHttpClient.execute(deleteMethod);
            int status = response.getStatusLine().getStatusCode();
            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
            LogUtil.logDebug("vcLog_http", "delete \n" + "status:" + status + "\n" + "response:" + result);
            if (status == HttpStatus.SC_OK) {
                return result;
            }
        } catch (Exception e) {
            Log.e(TAG, "exception" + e.toString(), e);
        } finally {
            if (mHttpClient != null) {
                mHttpClient.getConnectionManager().shutdown();
            }
        }
        return String.valueOf(-1);
    }

    /**
     * Runs postJson for TYPE_POST and getJson for any other method on the DevicesManage cached
     * pool, then sends a Message to handler: what 1 with the body in obj, or what -1 when the call
     * returned "-1". The handler receives it on its own looper thread. If building or sending the
     * message throws, nothing is delivered.
     */
    public static void requestAsync(final Handler handler, final String url, final int method, final String json) {
        DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = handler.obtainMessage();
                    msg.what = -1;
                    String res;
                    if (method == TYPE_POST) {
                        res = HttpHelper.postJson(url, json);
                    } else {
                        res = HttpHelper.getJson(url, json);
                    }
                    if (String.valueOf(-1).equals(res)) {
                        msg.what = -1;
                    } else {
                        msg.what = 1;
                        msg.obj = res;
                    }
                    msg.sendToTarget();
                } catch (Exception e) {
                    Log.e("MyHttpOperate", e.toString());
                }
            }
        });
    }

    /**
     * Checks the age of the shared token in whole seconds. Over 1296000 it returns "-10", which is
     * distinct from the "-1" request failure. Over tokenLifetime it refreshes first, and otherwise
     * it posts directly. Example: with tokenTime 2000 s ago and tokenLifetime 1800 it refreshes,
     * while at 1000 s ago it posts at once. After a successful refresh the request is sent once
     * more with the new token.
     */
    public static String postJsonWithRefresh(String url, String json, String account) {
        int sinceToken = (int) ((System.currentTimeMillis() - MyApplication.tokenTime) / 1000L);
        // token older than 15 days
        if (sinceToken > 1296000) {
            return -10 + "";
        } else if (sinceToken > MyApplication.tokenLifetime) {
            // refresh the token, then retry the request
            String refreshUrl = ApiConfig.getBaseUrl() + ApiConfig.refreshTokenPath;
            JSONObject refreshJson = new JSONObject();
            try {
                // The refresh body carries the account and the current token.
                refreshJson.accumulate("account", account);
                refreshJson.accumulate("oldToken", MyApplication.token);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
            // The refresh call goes through postJson, so it also carries the old token header.
            String result2 = postJson(refreshUrl, refreshJson.toString());
            // If the refresh fails, "-1" is returned; if it answers with a code other than "0",
            // that refresh response is returned. In neither case is the original request sent.
            if (!TextUtils.isEmpty(result2) && !"-1".equals(result2)) {
                String code2 = JsonFieldParser.getCode(result2);
                String data2 = JsonFieldParser.getData(result2);
                if ("0".equals(code2)) {
                    try {
                        JSONObject obj = new JSONObject(data2);
                        String token = obj.getString("token");
                        // Stores the new token and restarts the clock with a fixed 1800-second
                        // lifetime, so calls within the next 30 minutes skip the refresh. If data
                        // has no token, the exception is reported and the request below still runs
                        // with the old token.
                        MyApplication.token = token;
                        MyApplication.tokenLifetime = 1800;
                        MyApplication.tokenTime = System.currentTimeMillis();
                    } catch (JSONException e) {
                        LogUtil.reportException(e);
                    }
                    return postJson(url, json);
                } else {
                    return result2;
                }
            } else {
                return -1 + "";
            }
        } else {
            return postJson(url, json);
        }
    }

    /**
     * Follows the same age check and refresh flow as postJsonWithRefresh, but both the refresh
     * call and the request go through getJson, so the account and old token travel as query
     * parameters.
     */
    public static String getJsonWithRefresh(String url, String json, String account) {
        int sinceToken = (int) ((System.currentTimeMillis() - MyApplication.tokenTime) / 1000L);
        // token older than 15 days
        if (sinceToken > 1296000) {
            return -10 + "";
        } else if (sinceToken > MyApplication.tokenLifetime) {
            // refresh the token, then retry the request
            String refreshUrl = ApiConfig.getBaseUrl() + ApiConfig.refreshTokenPath;
            JSONObject refreshJson = new JSONObject();
            try {
                refreshJson.accumulate("account", account);
                refreshJson.accumulate("oldToken", MyApplication.token);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
            String result2 = getJson(refreshUrl, refreshJson.toString());
            if (!TextUtils.isEmpty(result2) && !"-1".equals(result2)) {
                String code2 = JsonFieldParser.getCode(result2);
                String data2 = JsonFieldParser.getData(result2);
                if ("0".equals(code2)) {
                    try {
                        JSONObject obj = new JSONObject(data2);
                        String token = obj.getString("token");
                        MyApplication.token = token;
                        MyApplication.tokenLifetime = 1800;
                        MyApplication.tokenTime = System.currentTimeMillis();
                    } catch (JSONException e) {
                        LogUtil.reportException(e);
                    }
                    return getJson(url, json);
                } else {
                    return result2;
                }
            } else {
                return -1 + "";
            }
        } else {
            return getJson(url, json);
        }
    }

    /**
     * Follows the same flow with deleteJson for both the refresh call and the request, so the
     * refresh fields are sent as a query string on a DELETE.
     */
    public static String deleteJsonWithRefresh(String url, String json, String account) {
        int sinceToken = (int) ((System.currentTimeMillis() - MyApplication.tokenTime) / 1000L);
        // token older than 15 days
        if (sinceToken > 1296000) {
            return -10 + "";
        } else if (sinceToken > MyApplication.tokenLifetime) {
            // refresh the token, then retry the request
            String refreshUrl = ApiConfig.getBaseUrl() + ApiConfig.refreshTokenPath;
            JSONObject refreshJson = new JSONObject();
            try {
                refreshJson.accumulate("account", account);
                refreshJson.accumulate("oldToken", MyApplication.token);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
            String result2 = deleteJson(refreshUrl, refreshJson.toString());
            if (!TextUtils.isEmpty(result2) && !"-1".equals(result2)) {
                String code2 = JsonFieldParser.getCode(result2);
                String data2 = JsonFieldParser.getData(result2);
                if ("0".equals(code2)) {
                    try {
                        JSONObject obj = new JSONObject(data2);
                        String token = obj.getString("token");
                        MyApplication.token = token;
                        MyApplication.tokenLifetime = 1800;
                        MyApplication.tokenTime = System.currentTimeMillis();
                    } catch (JSONException e) {
                        LogUtil.reportException(e);
                    }
                    return deleteJson(url, json);
                } else {
                    return result2;
                }
            } else {
                return -1 + "";
            }
        } else {
            return deleteJson(url, json);
        }
    }
}
