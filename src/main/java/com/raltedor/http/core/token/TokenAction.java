/*
 * Single-method type, so it can be given as a lambda from a token of type T to a stream of A.
 */
package com.raltedor.http.core.token;

import rx.Observable;

/**
 * Description: 根据新token重建业务请求
 */
public interface TokenAction<T, A> {

    Observable<A> call(T token);
}
