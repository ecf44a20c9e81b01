/*
 * Maps any Throwable from a request to a ResponeThrowable that carries a numeric code and a
 * message text for display. handleException tests the type in a fixed order and returns on the
 * first match. Anything unmatched, NullPointerException included, gets code UNKNOWN (1000). HTTP
 * status codes are not carried into the result code: every HttpException becomes HTTP_ERROR (1003)
 * with the same message.
 */
package com.raltedor.http.exception;

import android.net.ParseException;

import com.alibaba.fastjson.JSONException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.conn.ConnectTimeoutException;

import retrofit2.HttpException;

/**
 * Description:  http错误集合
 */
public class ExceptionHandle {


    /**
     * 未授权
     */
    private static final int UNAUTHORIZED = 401;

    /**
     * 服务器拒绝请求
     */
    private static final int FORBIDDEN = 403;

    /**
     * 请求的资源不存在
     */
    private static final int NOT_FOUND = 404;

    /**
     * 请求超时
     */
    private static final int REQUEST_TIMEOUT = 408;

    /**
     * 服务器内部错误
     */
    private static final int INTERNAL_SERVER_ERROR = 500;

    /**
     * 网关错误
     */
    private static final int BAD_GATEWAY = 502;

    /**
     * 服务不可用
     */
    private static final int SERVICE_UNAVAILABLE = 503;

    /**
     * 网关接收服务器超时
     */
    private static final int GATEWAY_TIMEOUT = 504;

    public static ResponeThrowable handleException(Throwable e) {
        ResponeThrowable ex;
        if (e instanceof HttpException) {

            HttpException httpExc = (HttpException) e;
            ex = new ResponeThrowable(e, ERROR.HTTP_ERROR);
            // Every listed status and the default share one branch, so a 401 and a 503 give the
            // same message; the switch only names these statuses.
            switch (httpExc.code()) {
                case UNAUTHORIZED:
                case FORBIDDEN:
                case NOT_FOUND:
                case REQUEST_TIMEOUT:
                case GATEWAY_TIMEOUT:
                case INTERNAL_SERVER_ERROR:
                case BAD_GATEWAY:
                case SERVICE_UNAVAILABLE:
                default:
                    ex.message = "网络错误";  //均视为网络错误
                    break;
            }

            return ex;
        } else if (e instanceof ServerException) {
            ServerException resultException = (ServerException) e;
            // This is the only branch that takes its code from the exception itself instead of
            // from ERROR.
            ex = new ResponeThrowable(resultException, resultException.code);
            ex.message = resultException.message + e.getMessage();
            return ex;
        } else if (e instanceof JSONException
                || e instanceof ParseException) {
            ex = new ResponeThrowable(e, ERROR.PARSE_ERROR);
            // The text is joined with e.getMessage() by string concatenation, so an exception with
            // no message gives text ending in "null". For example, a JSONException without a
            // message yields "解析错误 >>> null".
            ex.message = "解析错误 >>> " + e.getMessage();
            return ex;
        } else if (e instanceof ConnectException) {
            ex = new ResponeThrowable(e, ERROR.NETWORD_ERROR);
            ex.message = "连接失败 >>> " + e.getMessage();
            return ex;
        } else if (e instanceof UnknownHostException) {
            ex = new ResponeThrowable(e, ERROR.NETWORD_ERROR);
            ex.message = "网络错误 >>> " + e.getMessage();
            return ex;
        } else if (e instanceof SSLHandshakeException) {
            ex = new ResponeThrowable(e, ERROR.SSL_ERROR);
            ex.message = "证书验证失败 >>> " + e.getMessage();
            return ex;
        } else if (e instanceof ConnectTimeoutException) {
            ex = new ResponeThrowable(e, ERROR.TIMEOUT_ERROR);
            ex.message = "请求超时 >>> " + e.getMessage();
            return ex;
        } else if (e instanceof SocketTimeoutException) {
            // ConnectTimeoutException and SocketTimeoutException share TIMEOUT_ERROR and differ
            // only in text. For example, a SocketTimeoutException with the message "timeout"
            // returns code 1006 and the message "服务器响应超时 >>> timeout".
            ex = new ResponeThrowable(e, ERROR.TIMEOUT_ERROR);
            ex.message = "服务器响应超时 >>> " + e.getMessage();
            return ex;
        } else if (e instanceof NullPointerException) {
            ex = new ResponeThrowable(e, ERROR.UNKNOWN);
            ex.message = "NullPointerException >>> " + e.getMessage();
            return ex;
        } else {
            ex = new ResponeThrowable(e, ERROR.UNKNOWN);
            ex.message = "未知错误 >>> " + e.getMessage();
            return ex;
        }
    }


    /**
     * 错误码
     */
    public static class ERROR {

        /**
         * 未知错误
         */
        public static final int UNKNOWN = 1000;

        /**
         * 解析錯誤
         */
        static final int PARSE_ERROR = 1001;

        /**
         * 网络错误
         */
        static final int NETWORD_ERROR = 1002;

        /**
         * 协议出错
         */
        static final int HTTP_ERROR = 1003;

        /**
         * 证书出错
         */
        static final int SSL_ERROR = 1005;

        /**
         * 连接超时
         */
        static final int TIMEOUT_ERROR = 1006;
    }


    /**
     * The public message field is separate from getMessage(): the cause constructor makes
     * getMessage() return the cause's toString(), so callers must read the field to get the
     * display text.
     */
    public static class ResponeThrowable extends Exception {
        public int code;
        public String message;

        public ResponeThrowable(Throwable throwable, int code) {
            super(throwable);
            this.code = code;
        }
    }

    //约定异常
    private static class ServerException extends RuntimeException {
        /**
         * handleException uses code as the result code and puts message in front of the
         * Throwable's own getMessage().
         */
        public int code;
        String message;
    }

}
