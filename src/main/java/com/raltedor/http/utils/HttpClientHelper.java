/*
 * Builds OkHttp clients that report transfer progress. One wraps each response body, so downloads
 * are counted while the caller reads them. The other wraps each request body, so uploads are
 * counted while they are written. Each method builds a client from the given builder and adds its
 * interceptor to a copy of it.
 */
package com.raltedor.http.utils;

import com.raltedor.http.stream.ProgressRequestBody;
import com.raltedor.http.stream.ProgressResponseBody;
import com.raltedor.http.stream.listener.ProgressListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Description: 为客户端添加上传、下载进度监听；传入的builder保持不变
 */
class HttpClientHelper {

    static OkHttpClient addProgressResponseListener(OkHttpClient.Builder builder, final ProgressListener listener) {
        return builder.build().newBuilder()
                .addInterceptor(chain -> {
                    // The body is wrapped after the response arrives, so progress is reported only
                    // as the caller reads it, not inside this interceptor.
                    Response response = chain.proceed(chain.request());
                    return response.newBuilder()
                            .body(new ProgressResponseBody(response.body(), listener))
                            .build();
                })
                .build();
    }

    static OkHttpClient addProgressRequestListener(OkHttpClient.Builder builder, final ProgressListener listener) {
        return builder.build().newBuilder()
                // A network interceptor, after the logger, so only the write to the server is reported.
                .addNetworkInterceptor(chain -> {
                    Request request = chain.request();
                    // Requests without a body, such as GET, pass through untouched.
                    if (request.body() == null) {
                        return chain.proceed(request);
                    }
                    // The method is kept; only the body is replaced by the counting wrapper.
                    return chain.proceed(request.newBuilder()
                            .method(request.method(), new ProgressRequestBody(request.body(), listener))
                            .build());
                })
                .build();
    }
}
