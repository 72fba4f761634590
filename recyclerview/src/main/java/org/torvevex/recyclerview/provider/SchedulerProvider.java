package org.torvevex.recyclerview.provider;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Hands out the Android main-thread scheduler for UI work and RxJava's io scheduler, as instance
 * methods.
 */
public class SchedulerProvider {

    public Scheduler uiThread() {
        return AndroidSchedulers.mainThread();
    }

    public Scheduler ioThread() {
        return Schedulers.io();
    }


}
