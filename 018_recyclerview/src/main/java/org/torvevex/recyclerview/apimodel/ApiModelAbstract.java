/*
 * Runs paged loading for a list: fetch and fetchMore set the start index, forceFetch calls the API
 * on the io scheduler, and the result reaches subscribers through the subclass's BehaviorSubject.
 * A second subject carries the load status, and its LOADING value keeps a second load from
 * starting while one runs. When nobody observes, a fetch is only marked pending and runs when the
 * next subscriber arrives through observe. lastLoadedNumber is the start index shared by
 * fetchData, forceFetch and setValue.
 */
package org.torvevex.recyclerview.apimodel;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.util.Log;

import java.util.ArrayList;

import org.torvevex.recyclerview.model.Model;
import org.torvevex.recyclerview.model.ResponseModel;
import org.torvevex.recyclerview.model.ViewModel;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public abstract class ApiModelAbstract<MODEL extends Model, VIEWMODEL extends ViewModel<MODEL>, HEADERMODEL extends Model, FOOTERMODEL extends Model> {


    private Context context;
    /**
     * Start index for the next call: reset to 0 on refresh, grown by getPageSize on fetchMore, and
     * overwritten with the response's getCurrentSize in setValue.
     */
    private int lastLoadedNumber = 0;
    private BehaviorSubject<ApiModelStatus> behaviorSubjectStatus = BehaviorSubject.create();
    private boolean updateOnSubscribe = false;

    ApiModelAbstract(Context context) {
        this.context = context;
    }


    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }


    abstract BehaviorSubject<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> getCurrentBehaviorSubject();


    private void forceFetch() {
        // The pending flag is cleared before the busy check, so a fetch requested while loading is
        // dropped rather than run later.
        updateOnSubscribe = false;
        if (isFetching()) return;

        behaviorSubjectStatus.onNext(ApiModelStatus.LOADING);
        Log.i("ApiModelAbstract", "forceFetch: ");
        // Starting from just(null) and flatMapping defers callApiForFetchData until subscription,
        // so with subscribeOn(io) the API call runs off the calling thread and reads the index at
        // that moment.
        Observable.<MODEL>just(null).flatMap(new Func1<MODEL, Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>>>() {
            @Override
            public Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> call(MODEL ts) {
                Log.i("ApiModelAbstract", "forceFetch1: ");
                return callApiForFetchData(lastLoadedNumber);
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Action1<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>>() {
            @Override
            public void call(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> response) {
                onNext(response);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // On failure the status goes back to IDLE and the response subject ends with the
                // error, which observe later detects through hasThrowable.
                behaviorSubjectStatus.onNext(ApiModelStatus.IDLE);
                getCurrentBehaviorSubject().onError(throwable);
            }
        });
    }

    public boolean isFetching() {
        return behaviorSubjectStatus.hasValue() && behaviorSubjectStatus.getValue() == ApiModelStatus.LOADING;
    }

    Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> callApiForFetchData(int StartIndex) {
        return null;
    }


    public abstract String getKey();

    /**
     * calls only if everything is going well
     * in case of having an error this function wont be called
     *
     * @param response new values fetched from api
     */
    public void onNext(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> response) {
        behaviorSubjectStatus.onNext(ApiModelStatus.IDLE);
        // A null response or an empty model list is still published as an empty ResponseModel that
        // keeps any header and footer, so subscribers always get a value. The status then ends as
        // EMPTY instead of IDLE.
        if (response != null && response.getModels() != null && !response.getModels().isEmpty()) {
            setValue(response);
        } else {
            if (response != null) {
                setValue(new ResponseModel(new ArrayList<MODEL>(), response.getHeadermodel(), response.getFootermodel(), 0, 0));
            } else {
                setValue(new ResponseModel(new ArrayList<MODEL>(), null, null, 0, 0));
            }
            behaviorSubjectStatus.onNext(ApiModelStatus.EMPTY);
        }
    }

    private void setValue(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> response) {
        Log.i("ApimodelAbstract", "setValue lastLoadedNumber:" + lastLoadedNumber + " getCurrentSize:" + response.getCurrentSize());
        lastLoadedNumber = response.getCurrentSize();
        getCurrentBehaviorSubject().onNext(response);
    }


    @CallSuper
    public Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> observe() {
        if (getCurrentBehaviorSubject().hasThrowable()) {
            wipeLocalData();
        }

        // On unsubscribe the status drops to IDLE once no observers remain. On subscribe, a fetch
        // that fetchData left pending while nobody listened is started.
        return getCurrentBehaviorSubject().asObservable().doOnUnsubscribe(new Action0() {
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
        // Slow consumers see only the latest status.
        return behaviorSubjectStatus.asObservable().onBackpressureLatest();
    }


    public abstract VIEWMODEL getView(Context context);

    public abstract void wipeLocalData();
    private boolean hasObservers() {
        return getCurrentBehaviorSubject().hasObservers();
    }

    void fetchData(boolean refresh) {
        if (refresh) {
            lastLoadedNumber = 0;
        } else {
            // Example: after a response whose getCurrentSize is 10, fetchMore makes the start
            // index 10 + 10 = 20 with the page size of 10.
            lastLoadedNumber += getPageSize();
        }
        if (hasObservers()) {
            forceFetch();
        } else {
            updateOnSubscribe = true;
        }
    }

    public abstract void fetch();


    public void fetchMore() {
        fetchData(false);
    }




    int getPageSize() {
        return 10;
    }

    public enum ApiModelStatus {
        IDLE, EMPTY, LOADING,
    }
}
