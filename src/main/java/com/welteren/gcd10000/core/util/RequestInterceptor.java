/*
 * OkHttp interceptor of the device side's cloud client: once a login token is known it goes with
 * every request as the "token" header.
 */
package com.welteren.gcd10000.core.util;

import com.welteren.gcd10000.core.entity.ObsOkhttpManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (ObsOkhttpManager.token != null && ObsOkhttpManager.token.length() > 0) {
            request = request.newBuilder().header("token", ObsOkhttpManager.token).build();
        }
        return chain.proceed(request);
    }
}
