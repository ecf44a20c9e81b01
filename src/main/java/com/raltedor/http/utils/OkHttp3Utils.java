/*
 * Builds one OkHttpClient.Builder from HttpManager settings on the first call and caches it. The
 * settings are an optional interceptor, body logging, a hostname verifier, an SSL factory, fixed
 * 30-second timeouts, a connection pool and retry on connection failure. Every later call returns
 * that same builder, so HttpManager settings changed afterwards are not applied.
 */
package com.raltedor.http.utils;

import com.raltedor.http.HttpManager;
import com.raltedor.http.https.HttpsUtils;
import okhttp3.logging.HttpLoggingInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

class OkHttp3Utils {

    private static OkHttpClient.Builder mOkHttpClientBuilder;

    static OkHttpClient.Builder getOkHttpClientBuilder() {

        if (mOkHttpClientBuilder == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            if (HttpManager.interceptor() != null) {
                builder.addInterceptor(HttpManager.interceptor());
            }
            //日志拦截器
            if (HttpManager.isShowLogger()) {
                // A network interceptor at BODY level logs full request and response bodies.
                builder.addNetworkInterceptor(new HttpLoggingInterceptor()
                        .setLevel(HttpLoggingInterceptor.Level.BODY));
            }
            //设置主机名验证
            if (HttpManager.hostName() != null) {
                builder.hostnameVerifier(HttpManager.hostName());
            }

            //设置证书
            if (HttpManager.sslSocketFactory() != null) {
                HttpsUtils.SSLParams sslParams = HttpManager.sslSocketFactory();
                builder.sslSocketFactory(sslParams.sSLSocketFactory, sslParams.trustManager);
            }

            //超时时间
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.writeTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);

            // Keeps at most 10 idle connections, each evicted after 30 idle seconds.
            builder.connectionPool(new ConnectionPool(10, 30, TimeUnit.SECONDS));

            // 错误重连
            builder.retryOnConnectionFailure(true);

            mOkHttpClientBuilder = builder;
        }

        return mOkHttpClientBuilder;
    }
}
