/*
 * Sends one JSON request to the cloud server off the main thread and reports it to an
 * HttpCallback on the main thread. The client is set up like HttpHelper's: 10-second timeouts,
 * Digest credentials from ErpConstants and the token header when logged in. POST and PUT send the
 * JSON as the body; DELETE turns it into a query string. A reply is {"code", "data", "error"}.
 */
package com.megvii.cubelive.network.http;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.LogUtil;
import com.welteren.erp.constants.ErpConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance can be executed only once, as AsyncTask allows; onPreExecute and onPostExecute run
 * on the main thread, around doInBackground on a worker thread.
 */
public class HttpPostTask extends AsyncTask<Void, Void, String> {
    /**
     * These are the values a caller passes as method. They are private, so callers pass the raw
     * numbers 0, 1 or 2, and any value other than 1 or 2 is sent as POST.
     */
    private static final int METHOD_POST = 0;
    private static final int METHOD_PUT = 1;
    private static final int METHOD_DELETE = 2;

    /**
     * The value is in milliseconds and is used both to connect and to wait for data, so a stalled
     * reply fails after 10 seconds without data.
     */
    private static final int TIMEOUT = 10000;

    private final String url;
    private final JSONObject body;
    private final int method;
    private final HttpCallback callback;

    public HttpPostTask(String url, JSONObject body, int method, HttpCallback callback) {
        this.url = url;
        this.body = body;
        this.method = method;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        // This runs before doInBackground starts, so onStart always comes before onSuccess or
        // onFailure.
        callback.onStart();
    }

    /**
     * Returns the reply body on status 200, otherwise null.
     */
    @Override
    protected String doInBackground(Void... params) {
        // The client is declared outside the try so that finally can shut down its connection
        // manager whatever happened.
        DefaultHttpClient client = null;
        try {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            client = new DefaultHttpClient(httpParams);
            // The credentials apply to any host and realm; without a user name the request goes
            // out without them.
            if (ErpConstants.WELTEREN_USERNAME != null) {
                client.getCredentialsProvider().setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(ErpConstants.WELTEREN_USERNAME, ErpConstants.WELTEREN_PASSWORD));
            }
            HttpRequestBase request;
            // The JSON keys become form-encoded query parameters, each value taken as text; e.g.
            // {"id":5,"name":"a b"} gives url?id=5&name=a+b, in the object's key order.
            if (method == METHOD_DELETE) {
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                Iterator<String> keys = body.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    pairs.add(new BasicNameValuePair(key, body.getString(key)));
                }
                request = new HttpDelete(url + "?" + EntityUtils.toString(new UrlEncodedFormEntity(pairs, "UTF-8")));
            } else {
                // Any method value other than PUT falls through to POST here.
                HttpEntityEnclosingRequestBase withBody = method == METHOD_PUT ? new HttpPut(url) : new HttpPost(url);
                withBody.setEntity(new StringEntity(body.toString(), "UTF-8"));
                request = withBody;
            }
            // This header is added to every request, DELETE included, even though a DELETE carries
            // no body.
            request.addHeader("Content-Type", "application/json;charset=utf-8;");
            // The token is read when the request is sent, so a request started before login goes
            // out without it.
            if (!TextUtils.isEmpty(MyApplication.token)) {
                request.addHeader("token", MyApplication.token);
            }
            HttpResponse response = client.execute(request);
            // The body is read before the status check, so error replies are logged too. It must
            // also be read before finally shuts down the connection manager.
            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
            LogUtil.logDebug("vcLog_http", method + " " + url + "\nstatus:" + response.getStatusLine().getStatusCode() + "\nresponse:" + result);
            // A 201 or 204 fails just like a 500: the task returns null, and onPostExecute then
            // shows the network message.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return result;
            }
        } catch (Exception e) {
            // Timeouts, I/O errors and a null body all land here, and the task then returns null.
            LogUtil.reportException(e);
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // These are the defaults when no reply came. When the reply text is not JSON, the defaults
        // stay and message keeps the raw text, so the callback gets onFailure("-1", "", text).
        String code = "-1";
        String data = "";
        String message = result;
        if (result == null) {
            message = MyApplication.getInstance().getString(R.string.check_network);
        } else {
            try {
                JSONObject reply = new JSONObject(result);
                // optString yields "" for a missing key, so a reply without "code" fails, while a
                // numeric code 0 becomes "0" and succeeds.
                code = reply.optString("code");
                data = reply.optString("data");
                message = reply.optString("error");
            } catch (JSONException e) {
                LogUtil.reportException(e);
            }
        }
        // Only the text "0" counts as success; e.g. {"code":"0","data":{"id":1}} passes the text
        // {"id":1} to onSuccess.
        if ("0".equals(code)) {
            callback.onSuccess(data);
        } else {
            callback.onFailure(code, data, message);
        }
        // This runs after either branch, but not for a cancelled task, because AsyncTask then
        // calls onCancelled instead of onPostExecute.
        callback.onFinish();
    }
}
