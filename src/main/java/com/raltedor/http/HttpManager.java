/*
 * Holds process-wide HTTP settings in static fields of the nested Operation class: callers write
 * them through Operation's setters and read them back through HttpManager's static getters. No
 * value is checked or given a default. Each getter returns null, or false for the logger flag,
 * until its setter has run. A later setter call replaces the earlier value for every reader.
 */
package com.raltedor.http;

import com.raltedor.http.https.HttpsUtils;

import java.io.InputStream;

import javax.net.ssl.HostnameVerifier;

import okhttp3.Interceptor;

/**
 * Description: http管理器
 */
public class HttpManager {

    public static String BaseUrl() {
        return Operation.baseUrl;
    }

    public static boolean isShowLogger() {
        return Operation.isShowLogger;
    }

    public static HostnameVerifier hostName() {
        return Operation.verifier;
    }

    public static HttpsUtils.SSLParams sslSocketFactory() {
        return Operation.sslParams;
    }

    public static Interceptor interceptor() {
        return Operation.interceptor;
    }

    public static class Operation {
        private static boolean isShowLogger;//日志开关
        private static String baseUrl;
        private static HostnameVerifier verifier;
        private static HttpsUtils.SSLParams sslParams;
        private static Interceptor interceptor;


        /**
         * The private constructor leaves Operation as a static-only holder, so its fields change
         * only through these setters.
         */
        private Operation() {
        }

        /**
         * 日志调试设置
         *
         * @param isShowLogger true 开启,false 关闭
         */
        public static void setShowLogger(boolean isShowLogger) {
            Operation.isShowLogger = isShowLogger;
        }

        /**
         * 基础Url
         *
         * @param baseUrl 接口头部
         */
        public static void setBaseUrl(String baseUrl) {
            Operation.baseUrl = baseUrl;
        }

        /**
         * 设置主机名验证器
         *
         * @param verifier 验证器
         */
        public static void setHostName(HostnameVerifier verifier) {
            Operation.verifier = verifier;
        }

        /**
         * 设置证书
         *
         * @param certificates 证书流
         * @param bksFile      密钥流
         * @param password     密码
         */
        public static void setSslSocketFactory(InputStream[] certificates, InputStream bksFile, String password) {
            // The SSL parameters are built once, here, from the streams and password;
            // sslSocketFactory() returns this stored result and does not rebuild it.
            Operation.sslParams = HttpsUtils.getSslSocketFactory(certificates, bksFile, password);
        }

        /**
         * 请求头
         *
         * @param interceptor 拦截器
         */
        public static void setRequestHeader(Interceptor interceptor) {
            // Only one interceptor is kept, so each call replaces the previous one rather than
            // adding to it.
            Operation.interceptor = interceptor;
        }
    }
}
