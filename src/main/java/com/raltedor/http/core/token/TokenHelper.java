/*
 * Runs a business request on an IO thread and delivers its results on the Android main thread to
 * an HttpCallback, with an optional loading dialog shown while it runs. When the request fails
 * with an HttpException, the token request is subscribed and tokenFilter turns each token into a
 * new business Observable stored in actionObservable. The chain then resubscribes so that the new
 * request is used; other errors resubscribe the unchanged request. Instances are made only through
 * Builder.toSubscribe(), which builds the helper, starts it at once and returns the Subscription,
 * or null when the setup checks fail.
 */
package com.raltedor.http.core.token;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.raltedor.http.core.HttpCallback;
import com.raltedor.http.dialog.HttpLoadable;
import retrofit2.HttpException;
import com.raltedor.http.schedulers.AndroidSchedulers;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Description:Token验证助手
 */
public class TokenHelper<T, A> {

    //token请求的被观察者
    private final Observable<T> tokenObservable;
    //业务请求事件
    private Observable<A> actionObservable;
    /**
     * Optional hook, run on the main thread at subscription after the dialog has been shown and
     * labelled.
     */
    private final Action0 before;
    //请求token过滤器
    private final TokenAction<T, A> tokenFilter;
    //请求完数据的过滤器
    private final Action1<A> actionFilter;

    //加载动画
    private final HttpLoadable loadable;
    //加载标题
    private final String dialogTitle;
    //加载内容
    private String dialogContent;

    //重试次数
    private final int retryCount;

    //请求回调
    private final HttpCallback<A> callback;

    //启动工作
    private Subscription startWork() {
        // Both observables and the callback are required; if one is missing the helper only logs
        // and returns null, so toSubscribe() returns null and no request starts.
        if (tokenObservable == null || actionObservable == null) {
            Log.e("初始化observable错误", "observable == null");
            return null;
        }
        if (callback == null) {
            Log.e("初始化callback错误", "请实现：callback(new HttpCallback())方法");
            return null;
        }
        //默认加载内容
        if (TextUtils.isEmpty(dialogContent)) {
            // A null or empty content falls back to this default text; the title has no default
            // and is passed on as given.
            dialogContent = "加载中，请稍候……";
        }

        //回调订阅者
        Observer<A> httpCallback = new Observer<A>() {
            @Override
            public void onCompleted() {
                // When isKeepShowing() is true the dialog stays open after success, while onError
                // below closes it in every case.
                if (loadable != null && !loadable.isKeepShowing()) {
                    loadable.dismissHttpDialog();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadable != null) {
                    loadable.dismissHttpDialog();
                }
                callback.onError(e);
            }

            @Override
            public void onNext(A a) {
                // Each item the business request emits reaches onSuccessful only after
                // actionFilter has seen it in the doOnNext further down.
                callback.onSuccessful(a);
            }
        };

        //返回业务请求的被观察者
        return Observable.just(null)
                //每次订阅时读取当前的业务请求事件
                .flatMap(o -> actionObservable)
                //失败重试，最多retryCount次
                .retryWhen(notifications -> notifications
                        //notification都是onError通知,故这里参数类型不重要
                        .zipWith(Observable.range(1, retryCount + 1), (throwable, integer) -> new Pair<Throwable, Integer>(throwable, integer))
                        .flatMap(pair -> {
                            // The zipWith with range(1, retryCount + 1) limits resubscriptions: the
                            // default 3 allows the first attempt plus at most 3 retries, and the
                            // error after the last retry, like an error from tokenObservable, ends
                            // the chain through onError.
                            Throwable throwable = pair.first;
                            // The bound is checked before the error type, so a retryCount of 0
                            // rethrows the first error at once, because it pairs with 1 and 1 > 0,
                            // and no token refresh happens even for an HttpException.
                            if (pair.second > retryCount) {
                                return Observable.error(throwable);
                            }
                            // retryWhen resubscribes upstream when this inner Observable emits, so
                            // after an HttpException the retry waits for the token request's
                            // onNext.
                            if (throwable instanceof HttpException) {
                                //如果是HttpException，则重新请求token(重新订阅Token事件)
                                return tokenObservable.doOnNext(t -> {
                                    //过滤返回token相关请求数据
                                    if (tokenFilter != null) {
                                        // Replacing the field is what makes the retry use the new
                                        // request: the chain starts from just(null) and flatMaps
                                        // to actionObservable, so the field is read again on every
                                        // resubscription. Without a tokenFilter the old request is
                                        // retried after the token call.
                                        actionObservable = tokenFilter.call(t);
                                    }
                                });
                            }
                            // Any other error is emitted right away, so the same request is
                            // resubscribed without fetching a token.
                            return Observable.just(throwable);
                        }))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                //开始订阅
                .doOnSubscribe(() -> {
                    //默认显示加载框
                    if (loadable != null) {
                        // This block runs on the main thread because the subscribeOn(mainThread)
                        // after it decides where doOnSubscribe executes, while the earlier
                        // subscribeOn(io) moves the request itself to an IO thread. The dialog is
                        // shown first, then its title and content are set.
                        loadable.showDialog();
                    }
                    //设置加载框标题;
                    if (loadable != null) {
                        loadable.setHttpDialogTitle(dialogTitle);
                    }
                    //存入加载框文字
                    if (loadable != null) {
                        loadable.setHttpDialogContent(dialogContent);
                    }
                    //显示框开始
                    if (before != null) {
                        before.call();
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(a -> {
                    //过滤返回业务请求结果，更新请求状态数据
                    if (actionFilter != null) {
                        // Runs on the main thread, after observeOn, so the filter sees each result
                        // before the callback's onSuccessful does.
                        actionFilter.call(a);
                    }
                })
                //手动绑定回调
                .subscribe(httpCallback);
    }

    private TokenHelper(Builder<T, A> builder) {
        this.tokenObservable = builder.tokenObservable;
        this.actionObservable = builder.actionObservable;
        this.before = builder.before;
        this.tokenFilter = builder.tokenFilter;
        this.actionFilter = builder.actionFilter;
        this.loadable = builder.loadable;
        this.dialogTitle = builder.dialogTitle;
        this.dialogContent = builder.dialogContent;
        this.retryCount = builder.retryCount;
        this.callback = builder.callback;
    }

    /**
     * 链式调用构造类
     */
    public final static class Builder<T, A> {
        //token请求的被观察者
        private final Observable<T> tokenObservable;
        //业务请求事件
        private final Observable<A> actionObservable;
        //开始处理
        private Action0 before;
        //请求token过滤器
        private TokenAction<T, A> tokenFilter;
        //请求完数据的过滤器
        private Action1<A> actionFilter;

        //加载动画
        private HttpLoadable loadable;
        //加载标题
        private String dialogTitle;
        //加载内容
        private String dialogContent;

        //重试次数 默认：3次
        private int retryCount = 3;

        //请求回调
        private HttpCallback<A> callback;

        /**
         * @param actionObservable 需要还原的事件
         * @param tokenObservable  请求token的被观察者
         */
        private Builder(Observable<A> actionObservable, Observable<T> tokenObservable) {
            this.actionObservable = actionObservable;// 还原的事件
            this.tokenObservable = tokenObservable;// token 的observable
        }

        /**
         * The only way to create a Builder, since its constructor is private.
         */
        public static <T, A> Builder<T, A> builder(Observable<A> actionObservable, Observable<T> tokenObservable) {
            return new Builder<>(actionObservable, tokenObservable);
        }

        public Builder<T, A> before(Action0 before) {
            this.before = before;
            return this;
        }

        public Builder<T, A> tokenFilter(TokenAction<T, A> tokenFilter) {
            this.tokenFilter = tokenFilter;
            return this;
        }

        public Builder<T, A> actionFilter(Action1<A> actionFilter) {
            this.actionFilter = actionFilter;
            return this;
        }

        public Builder<T, A> loadable(HttpLoadable loadable) {
            this.loadable = loadable;
            return this;
        }

        public Builder<T, A> dialogTitle(String dialogTitle) {
            this.dialogTitle = dialogTitle;
            return this;
        }

        public Builder<T, A> dialogContent(String dialogContent) {
            this.dialogContent = dialogContent;
            return this;
        }

        /**
         * Sets how many resubscriptions may follow the first attempt; 0 turns off both plain
         * retries and the token refresh.
         */
        public Builder<T, A> retryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public Builder<T, A> callback(HttpCallback<A> callback) {
            this.callback = callback;
            return this;
        }

        private TokenHelper<T, A> request() {
            return new TokenHelper<>(this);
        }

        /**
         * 设置完成执行网络请求
         */
        public Subscription toSubscribe() {
            // Each call builds a new helper and subscribes at once, so calling it twice starts two
            // separate requests that share the same callback and dialog.
            TokenHelper<T, A> tokenHelper = request();
            return tokenHelper.startWork();
        }
    }
}
