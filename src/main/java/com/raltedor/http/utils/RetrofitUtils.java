package com.raltedor.http.utils;

import com.raltedor.http.HttpManager;
import retrofit2.converter.fastjson.FastJsonConverterFactory;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import com.raltedor.http.stream.listener.ProgressListener;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class RetrofitUtils {

    private final Retrofit mRetrofit;
    private static RetrofitUtils retrofitUtils;
    /**
     * The builder cached by OkHttp3Utils; the progress services below derive their clients from
     * it.
     */
    private static OkHttpClient.Builder mOkHttpClientBuilder;
    private final Retrofit.Builder mRetrofitBuilder;

    public static RetrofitUtils getInstance() {
        if (retrofitUtils == null) {
            synchronized (RetrofitUtils.class) {
                if (retrofitUtils == null) {
                    retrofitUtils = new RetrofitUtils();
                }
            }
        }
        return retrofitUtils;
    }

    private RetrofitUtils() {

        if (mOkHttpClientBuilder == null) {
            mOkHttpClientBuilder = OkHttp3Utils.getOkHttpClientBuilder();
        }

        // The base URL is read once here; changing it in HttpManager later does not affect this
        // instance.
        mRetrofitBuilder = new Retrofit.Builder()
                //设置网络请求的Url地址
                .baseUrl(HttpManager.BaseUrl())
                //设置数据解析器
                .addConverterFactory(FastJsonConverterFactory.create())
                //设置RxJava调用适配器
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                //添加OkHttp以实现自己颗粒化的配置
                .client(mOkHttpClientBuilder.build()
                );
        // Built before the builder is reused, so createService keeps the plain client after the
        // progress methods replace the builder's client.
        mRetrofit = mRetrofitBuilder.build();

    }

    //根据传入的Class创建对应的接口实现
    public <T> T createService(final Class<T> service) {
        return mRetrofit.create(service);
    }

    /**
     * 返回流的的请求下载(文件,图片)
     *
     * @param service  接口
     * @param listener 下载进度监听
     * @return 接口实现
     */

    public synchronized <T> T createResponseService(Class<T> service, ProgressListener listener) {
        // Replaces the client on the shared Retrofit builder and builds a new Retrofit on every
        // call; synchronized, so that concurrent calls do not build with each other's listener.
        return mRetrofitBuilder.client(HttpClientHelper.addProgressResponseListener(mOkHttpClientBuilder, listener)).build().create(service);
    }

    /**
     * 上传流的的请求(文件--图片)
     *
     * @param service  接口
     * @param listener 上传进度监听
     * @return 接口实现
     */
    public synchronized <T> T createRequestService(Class<T> service, ProgressListener listener) {
        return mRetrofitBuilder.client(HttpClientHelper.addProgressRequestListener(mOkHttpClientBuilder, listener)).build().create(service);
    }

}
