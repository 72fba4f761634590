/*
 * Loads a list page by page from callApiForFetchData into the BehaviorSubject a subclass supplies,
 * and reports progress on a separate status subject. fetchData and fetchMore start forceFetch at
 * once when something observes the data subject. When nothing observes it, they set a flag so the
 * next subscribe through observe starts the fetch. lastLoadedNumber sets the offset of each
 * request and grows with every delivered list.
 */
package org.torvevex.recyclerview.apimodel;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.util.Log;

import java.util.ArrayList;

import org.torvevex.recyclerview.model.Model;
import org.torvevex.recyclerview.model.ResponseModel;
import org.torvevex.recyclerview.model.ViewContainer;
import org.torvevex.recyclerview.model.ViewModel;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public abstract class ApiModelAbstract<MODEL extends Model, VIEWMODEL extends ViewModel<MODEL>, HEADERMODEL extends Model, FOOTERMODEL extends Model> {
    private Context context;
    private Subscription callSubscription;
    /**
     * Running count of delivered items; each request asks for offset lastLoadedNumber +
     * getPageSize().
     */
    private int lastLoadedNumber = 0;
    private BehaviorSubject<ApiModelStatus> behaviorSubjectStatus = BehaviorSubject.create();
    /**
     * Set when a fetch is asked for while no observer is attached; observe's subscribe hook reads
     * it.
     */
    private boolean updateOnSubscribe = false;

    abstract BehaviorSubject<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> getCurrentBehaviorSubject();

    ApiModelAbstract(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The deferred flag is cleared even when it returns early, so a request made during a running
     * fetch is dropped, not queued. LOADING is sent before the call starts, and any earlier call
     * subscription is unsubscribed first.
     */
    private void forceFetch() {
        updateOnSubscribe = false;
        if (isFetching()) return;
        behaviorSubjectStatus.onNext(ApiModelStatus.LOADING);
        Log.i("ApiModelAbstract", "forceFetch: ");
        if (callSubscription != null) {
            callSubscription.unsubscribe();
        }
        // just(null) only triggers flatMap, so callApiForFetchData runs on the io thread chosen by
        // subscribeOn, not on the caller's thread.
        callSubscription = Observable.just((MODEL) null)
                .doOnError(handleErrorAction1)
                .flatMap(new Func1<MODEL, Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>>>() {
                    @Override
                    public Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> call(MODEL model1) {
                        Log.i("ApiModelAbstract", "forceFetch1: ");
                        return callApiForFetchData(lastLoadedNumber + getPageSize());
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>>() {
                    @Override
                    public void call(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> model) {
                        passNewValue(model);
                    }
                }, handleErrorAction1);
    }

    /**
     * Turns a failure into a normal value: status goes to IDLE and the data subject gets an empty
     * list carrying the throwable, so the subject is not terminated.
     */
    private Action1<Throwable> handleErrorAction1 = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            behaviorSubjectStatus.onNext(ApiModelStatus.IDLE);
            getCurrentBehaviorSubject().onNext(new ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>(new ArrayList<MODEL>(), (HEADERMODEL) null, (FOOTERMODEL) null, throwable));
        }
    };


    public boolean isFetching() {
        // Needs both LOADING status and a live call subscription.
        return behaviorSubjectStatus.hasValue() && behaviorSubjectStatus.getValue() == ApiModelStatus.LOADING && callSubscription != null && !callSubscription.isUnsubscribed();
    }



    /**
     * Called by forceFetch with the offset to load from; this base body returns null.
     */
    Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> callApiForFetchData(int from) {
        return null;
    }

    abstract public String getKey();

    /**
     * IDLE comes first, so EMPTY, when sent, is the last status. A null response, or one with a
     * null or empty list, becomes an empty list that keeps any header and footer. This leaves the
     * count unchanged.
     */
    void passNewValue(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> model) {
        behaviorSubjectStatus.onNext(ApiModelStatus.IDLE);
        if (model == null || model.getModels() == null || model.getModels().isEmpty()) {
            if (model != null) {

                setValue(new ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>(new ArrayList<MODEL>(), model.getHeadermodel(), model.getFootermodel()));
            } else {
                setValue(new ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>(new ArrayList<MODEL>(), (HEADERMODEL) null, (FOOTERMODEL) null));
            }

            behaviorSubjectStatus.onNext(ApiModelStatus.EMPTY);
        } else {
            setValue(model);
        }
    }

    private void setValue(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> model) {
        Log.i("ApimodelAbstract", "setValue lastLoadedNumber:" + lastLoadedNumber);
        // Example with page size 10: after a wipe the count is -10, the request is for offset 0,
        // and 10 items bring it to 0, so fetchMore then asks for offset 10.
        lastLoadedNumber = lastLoadedNumber + model.getModels().size();
        getCurrentBehaviorSubject().onNext(model);
    }

    @CallSuper
    public Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> observe() {
        // Drops values a slow observer cannot take. When the last observer leaves, status returns
        // to IDLE; each subscribe runs a fetch that fetchData deferred.
        return getCurrentBehaviorSubject().asObservable().onBackpressureDrop().doOnUnsubscribe(new Action0() {
            @Override
            public void call() {
                if (!hasObservers()) {
                    behaviorSubjectStatus.onNext(ApiModelStatus.IDLE);
                }
            }
        }).doOnSubscribe(new Action0() {
            @Override
            public void call() {
                if (updateOnSubscribe) {
                    forceFetch();
                }
            }
        });
    }

    public Observable<ApiModelStatus> observeStatus() {
        // Keeps the latest pending status when the consumer is slow.
        return behaviorSubjectStatus.asObservable().onBackpressureLatest();
    }

    abstract public void wipeLocalData();

    abstract public void fetch();


    public boolean hasObservers() {
        return getCurrentBehaviorSubject().hasObservers();
    }

    void fetchData(boolean wipe) {
        // A running fetch skips this one, so the count it is adding to stays.
        if (wipe && !isFetching()) {
            // Minus one page, so the next request's offset is 0.
            lastLoadedNumber = -1 * getPageSize();
        }
        if (hasObservers()) {
            forceFetch();
        } else {
            updateOnSubscribe = true;
        }
    }

    /**
     * Continues from the current count without a reset.
     */
    public void fetchMore() {
        fetchData(false);
    }

    public enum ApiModelStatus {
        IDLE, EMPTY, LOADING
    }

    abstract public ViewContainer<MODEL, VIEWMODEL> getView(Context context);

    /**
     * Used both as the offset step per request and as the amount subtracted on wipe.
     */
    protected int getPageSize() {
        return 10;
    }
}
