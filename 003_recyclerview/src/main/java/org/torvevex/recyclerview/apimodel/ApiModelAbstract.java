package org.torvevex.recyclerview.apimodel;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.util.Log;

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

/**
 * Abstract Api Model class for insert and update data to adapters. This model is a generic model which each class can create over view models for that spesific model to show in collection lists
 *
 */
public abstract class ApiModelAbstract<MODEL extends Model, VIEWMODEL extends ViewModel<MODEL>, HEADERMODEL extends Model, FOOTERMODEL extends Model> {
    private boolean updateOnSubscribe = false;
    private Context context;

    abstract BehaviorSubject<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> getCurrentBehaviorSubject();

    /**
     * @return Key name of this api model
     */
    public abstract String getKey();

    private void forceFetch() {
        updateOnSubscribe = false;
        // While a live call is LOADING, a new request starts nothing.
        if (isFetching()) return;
        behaviorSubjectStatus.onNext(ApiModelStatus.LOADING);
        Log.i("ApiModelAbstract", "forceFetch: ");
        if (callSubscription != null) {
            callSubscription.unsubscribe();
        }
        MODEL triggerValue=null;
        // A single dummy item triggers the flatMap, so callApiForFetchData runs on the io
        // scheduler because of subscribeOn, not on the calling thread.
        callSubscription = Observable.just(triggerValue)
                .doOnError(handleErrorAction1)
                .flatMap(new Func1<MODEL, Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>>>() {
                    @Override
                    public Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> call(MODEL s) {
                        Log.i("ApiModelAbstract", "forceFetch1: ");
                        return ApiModelAbstract.this.callApiForFetchData(lastLoadedNumber);
                    }
                }).subscribeOn(Schedulers.io())
                .subscribe(new Action1<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>>() {
                    @Override
                    public void call(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> models) {
                        // Values reach the data subject on the io thread, so observers that touch
                        // views have to switch threads themselves.
                        ApiModelAbstract.this.passNewValue(models);
                    }
                }, handleErrorAction1);
    }


    /**
     * Start index for the next call. It is set from getCurrentSize() of each accepted response,
     * and fetchMore adds one page to it. Example: a response with currentSize 10 and a page size
     * of 10 make fetchMore request startIndex 20.
     */
    private int lastLoadedNumber = 0;

    private BehaviorSubject<ApiModelStatus> behaviorSubjectStatus = BehaviorSubject.create();

    /**
     * Failures set the status to IDLE and emit an empty response carrying the throwable. This
     * bypasses setValue, so lastLoadedNumber keeps its value.
     */
    private Action1<Throwable> handleErrorAction1 = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            behaviorSubjectStatus.onNext(ApiModelStatus.IDLE);
            getCurrentBehaviorSubject().onNext(new ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>(new ArrayList<MODEL>(), null, null, throwable));
        }
    };

    private Subscription callSubscription;

    /**
     * @return true if Model is fetching data otherwise false
     */
    public boolean isFetching() {
        // All four conditions must hold. The status subject has no value until the first status is
        // emitted.
        return behaviorSubjectStatus.hasValue() && behaviorSubjectStatus.getValue() == ApiModelStatus.LOADING && callSubscription != null && !callSubscription.isUnsubscribed();
    }

    /**
     * @param context context for model
     */
    ApiModelAbstract(Context context) {
        this.context = context;
    }

    /**
     * Past the new value of ResponseModel to adapters!
     * @param newVals Model data to update view
     */
    void passNewValue(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> newVals) {
        // Status becomes IDLE before emitting, so status observers see IDLE and then EMPTY for an
        // empty response.
        behaviorSubjectStatus.onNext(ApiModelStatus.IDLE);
        // A null response, a null list or an empty list are all treated as empty. The header,
        // footer and currentSize are kept when the response is not null, but its throwable is
        // not.
        if (newVals == null || newVals.getModels() == null || newVals.getModels().isEmpty()) {
            if (newVals != null) {
                setValue(new ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>(new ArrayList<MODEL>(), newVals.getHeadermodel(), newVals.getFootermodel(), newVals.getCurrentSize()));
            } else {
                setValue(new ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>(new ArrayList<MODEL>(), null, null));
            }
            behaviorSubjectStatus.onNext(ApiModelStatus.EMPTY);
            return;
        } else
            setValue(newVals);
    }
    private void setValue(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> responseModel) {
        Log.i("ApimodelAbstract","setValue lastLoadedNumber:"+lastLoadedNumber+" getCurrentSize:"+responseModel.getCurrentSize());
            // Uses the count reported by the response, not the number of models it holds.
            lastLoadedNumber=responseModel.getCurrentSize();
        getCurrentBehaviorSubject().onNext(responseModel);
    }

    /**
     * this function needs to be implemented by users.
     *  Example: Retrofit RXJava net api call
     * @param startIndex the start index to fetch
     * @return the API Call response.
     */
    Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> callApiForFetchData(int startIndex) {
        // Returns null unless a subclass overrides it.
        return null;
    }

    /**
     * observe data changes from system and change view
     * @return data or emptyness to update the View.
     */
    @CallSuper
    public Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> observe() {
        // Binds to whichever subject is current when observe() is called. Values are dropped while
        // a subscriber requests none.
        return getCurrentBehaviorSubject().asObservable().onBackpressureDrop().doOnUnsubscribe(new Action0() {
            @Override
            public void call() {

                // Status returns to IDLE only when the subject reports no observers. A running
                // call is not cancelled here.
                if (!hasObservers()) {
                    behaviorSubjectStatus.onNext(ApiModelStatus.IDLE);
                }
            }
        }).doOnSubscribe(new Action0() {
            @Override
            public void call() {
                // Runs a fetch that was requested while nothing was subscribed.
                if (updateOnSubscribe) {
                    ApiModelAbstract.this.forceFetch();
                }
            }
        });
    }

    /**
     * Call it when you want to wipe model local data from cache
     */
    public abstract void wipeLocalData();

    /**
     * @return observable status of fetching api data.
     */
    public Observable<ApiModelStatus> observeStatus() {
        // Keeps the latest pending status for a slow subscriber.
        return behaviorSubjectStatus.asObservable().onBackpressureLatest();
    }

    /**
     * check if there is any observer listens to data
     * @return  true any one is observing this model
     */
    public boolean hasObservers() {
        return getCurrentBehaviorSubject().hasObservers();
    }

    /**
     * true restarts at 0. false advances by one page from the last reported count.
     */
    void fetchData(boolean resetCount) {
        if (resetCount)
            lastLoadedNumber = 0;
        else
            lastLoadedNumber += getPageSize();

        // With no observers, lastLoadedNumber is already updated and the call waits until the next
        // subscription.
        if (hasObservers())
            forceFetch();
        else
            updateOnSubscribe = true;
    }

    /**
     * fetch more items for model
     */
    public void fetchMore() {
        fetchData(false);
    }

    /**
     * @return ViewModel for item
     */
    public abstract VIEWMODEL getView(Context context);

    /**
     * This function needs to be override to fetch data from other services.
     */
    public abstract void fetch();

    /**
     * @return length of a page
     */
    protected int getPageSize() {
        // Default page size. Override to change it for every call.
        return 10;
    }

    public enum ApiModelStatus {
        IDLE, EMPTY, LOADING
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
