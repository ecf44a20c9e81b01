/*
 * Receives the outcome of a request: the parsed result on success, or the throwable on failure.
 */
package com.raltedor.http.core;

/**
 * Description: 请求回调，在主线程执行
 */
public interface HttpCallback<T> {

    void onSuccessful(T t);

    void onError(Throwable e);
}
