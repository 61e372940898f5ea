/*
 * Form requests for HttpHelper.fetchWithParams and the loading dialog of web pages.
 */
package com.welteren.core.utils;

import android.content.Context;

import com.megvii.cubelive.activity.BaseActivity;
import com.megvii.cubelive.util.HttpHelper;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpOperate {

    /**
     * Sends params as a form body for HttpHelper.TYPE_POST and as a query string otherwise, and
     * returns the reply entity whatever its status.
     */
    public static HttpEntity getEntity(String url, List<NameValuePair> params, int type) throws Exception {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 10000);
        UrlEncodedFormEntity form = new UrlEncodedFormEntity(params, "UTF-8");
        HttpUriRequest request;
        if (type == HttpHelper.TYPE_POST) {
            HttpPost post = new HttpPost(url);
            post.setEntity(form);
            request = post;
        } else {
            request = new HttpGet(params.isEmpty() ? url : url + "?" + EntityUtils.toString(form));
        }
        return new DefaultHttpClient(httpParams).execute(request).getEntity();
    }

    /**
     * Closes the loading dialog of the hosting screen when it is a BaseActivity.
     */
    public static void closeLoading(Context context) {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).dismissLoadingDialog();
        }
    }
}
