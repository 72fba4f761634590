/*
 * Drives paged loading for a recycler view: fetchData or fetchMore start a request on the io
 * scheduler whose offset comes from a running count of loaded rows. Each result goes into the
 * subclass's response subject, while a separate status subject reports LOADING, IDLE or EMPTY. A
 * fetch starts only when the response subject has observers; otherwise it waits for the next
 * subscription through observe. Errors become an empty response that carries the throwable.
 */
package org.torvevex.recyclerview.apimodel;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

import org.torvevex.recyclerview.model.Model;
import org.torvevex.recyclerview.model.ResponseModel;
import org.torvevex.recyclerview.model.ViewModel;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public abstract class ApiModelAbstract<MODEL extends Model, VIEWMODEL extends ViewModel<MODEL>, HEADERMODEL extends Model, FOOTERMODEL extends Model> {

    /**
     * Rows loaded so far, shifted by one page. A refresh sets it to minus the page size, so the
     * first request asks for offset 0.
     */
    private int lastLoadedNumber = 0;


    public enum ApiModelStatus {
        IDLE,
        EMPTY,
        LOADING
    }

    private Context context;
    /**
     * Starts with no value, so isFetching is false until the first status is emitted.
     */
    private BehaviorSubject<ApiModelStatus> behaviorSubjectStatus = BehaviorSubject.create();


    ApiModelAbstract(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
    private Subscription callSubscription;

    abstract BehaviorSubject<ResponseModel<MODEL,HEADERMODEL,FOOTERMODEL>> getCurrentBehaviorSubject();


    /**
     * forces fetch of the data, should never be called by subclass
     */
    private void forceFetch() {
        // Cleared first, so a fetch started from observe is not repeated on the next subscription.
        updateOnSubscribe = false;
        //check if we are already fetching
        if(isFetching())
        {
            return;
        }
        behaviorSubjectStatus.onNext(ApiModelStatus.LOADING);
        Log.i("ApiModelAbstract", "forceFetch: ");

        // Keeps only one request delivering results; at this point any earlier subscription is no
        // longer counted as fetching.
        if (callSubscription != null) {
            callSubscription.unsubscribe();
        }

        // The null item only triggers flatMap, so the request is built on the io thread at
        // subscription time, with the offset read then.
        callSubscription = Observable.just((MODEL) null)
                .doOnError(handleErrorAction1)
                .flatMap(new Func1<MODEL, Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>>>() {
                    @Override
                    public Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> call(MODEL model) {
                        Log.i("ApiModelAbstract", "forceFetch1: ");
                        return callApiForFetchData(getCurrentRange().first);
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>>() {
                    @Override
                    public void call(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> model) {
                        ApiModelAbstract.this.passNewValue(model);
                    }
                }, handleErrorAction1);
    }

    /**
     * Shared error path: resets status and emits an empty list with the throwable, so observers
     * see failures on the normal response stream.
     */
    private Action1<Throwable> handleErrorAction1 = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            behaviorSubjectStatus.onNext(ApiModelStatus.IDLE);
            getCurrentBehaviorSubject().onNext(new ResponseModel<MODEL,HEADERMODEL,FOOTERMODEL>(new ArrayList<MODEL>(),null,null,throwable));
        }
    };

    public boolean isFetching() {
        // Needs both a LOADING status and a live subscription; an error or the last observer
        // leaving sets IDLE, which ends the check.
        return behaviorSubjectStatus.hasValue()&&behaviorSubjectStatus.getValue()==ApiModelStatus.LOADING&&callSubscription!=null&&!callSubscription.isUnsubscribed();
    }

    Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> callApiForFetchData(int newOffset) {
        return null;
    }

    public abstract String getKey();

    void passNewValue(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> model) {
        behaviorSubjectStatus.onNext(ApiModelStatus.IDLE);
        // A non-empty page is counted and emitted. An empty page is emitted only on refresh or
        // null, keeps its header and footer, and marks EMPTY. An empty non-refresh page only
        // leaves status IDLE, so rows already shown stay.
        if (model != null && model.getModels() != null && !model.getModels().isEmpty()) {
            setValue(model);
        } else if (model == null || model.isRefresh()) {
            setValue(new ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>(new ArrayList<MODEL>(),
                    model != null ? model.getHeadermodel() : null,
                    model != null ? model.getFootermodel() : null));
            behaviorSubjectStatus.onNext(ApiModelStatus.EMPTY);
        }


    }

    private boolean updateOnSubscribe = false;

    private void setValue(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> model) {
        Log.i("ApimodelAbstract", "setValue lastLoadedNumber:" + lastLoadedNumber);
        // Example: after a refresh the count is -10. A page of 10 makes it 0, so the next offset
        // is 10; another 10 rows make it 10 and the offset 20.
        lastLoadedNumber += model.getModels().size();

        getCurrentBehaviorSubject().onNext(model);
    }

    public Pair<Integer,Integer> getCurrentRange() {
        // Offset is loaded rows minus rows added locally plus one page; the second value is the
        // page size used as the limit.
        return new Pair<>(lastLoadedNumber - getNumberOfDynamicAddedRows() + getPageSize(), getPageSize());
    }

    public Pair<Integer,Integer> getDefaultRange() {
        return new Pair<>(0,getPageSize());
    }
    public int getNumberOfDynamicAddedRows() {
        return 0;
    }

    public void refreshRequested() {

    }

    @CallSuper
    public Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> observe() {
        return this.getCurrentBehaviorSubject().asObservable().onBackpressureDrop().doOnUnsubscribe(new Action0() {
            @Override
            public void call() {
                //set status to idle if nobody is listening to the behaviorsubject any longer
                if (!hasObservers()) {
                    // Only the status changes here; the running request is not unsubscribed.
                    behaviorSubjectStatus.onNext(ApiModelStatus.IDLE);
                }
            }
        }).doOnSubscribe(new Action0() {
            @Override
            public void call() {
                // Runs a fetch that fetchData deferred while nobody was subscribed.
                if (updateOnSubscribe) {
                    forceFetch();
                }

            }
        });
    }

    public Observable<ApiModelStatus> observeStatus() {
        return behaviorSubjectStatus.asObservable().onBackpressureLatest();
    }


    public abstract void wipeLocalData();

    public boolean hasObservers() {
        return this.getCurrentBehaviorSubject().hasObservers();
    }

    void fetchData(boolean forceRefresh) {
        // A running fetch skips this one, so the count it is adding to stays.
        if (forceRefresh && !isFetching()) {
            lastLoadedNumber = -getPageSize();
            refreshRequested();
        }
        //fetch only when we have observers
        if (hasObservers()) {
            forceFetch();
        } else {
            // Deferred: the next observe subscription calls forceFetch.
            this.updateOnSubscribe = true;
        }
    }

    public void fetchMore() {
        fetchData(false);
    }

    public abstract VIEWMODEL getView(Context c);

    public abstract void fetch();

    /**
     * Used both as the request limit and as the shift that a refresh applies to the count.
     */
    protected int getPageSize() {
        return 10;
    }
}
