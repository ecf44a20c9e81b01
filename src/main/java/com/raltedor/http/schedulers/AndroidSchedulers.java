/*
 * Exposes one shared RxJava scheduler that runs each task by posting it to the main thread's
 * Looper.
 */
package com.raltedor.http.schedulers;

import android.os.Handler;
import android.os.Looper;

import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * Description: 在主线程Looper上执行的调度器
 */
public final class AndroidSchedulers {

    /**
     * Each task gets a new Handler on the main Looper, so work handed over from any thread runs
     * later on the main thread, in posting order.
     */
    private static final Scheduler MAIN_THREAD =
            Schedulers.from(command -> new Handler(Looper.getMainLooper()).post(command));

    private AndroidSchedulers() {
    }

    public static Scheduler mainThread() {
        return MAIN_THREAD;
    }
}
