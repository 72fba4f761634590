package org.torvevex.recyclerview;

import android.content.Context;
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
import rx.subjects.PublishSubject;

/**
 * @param <MODEL>       - the model that represents a response item from the backend.
 * @param <HEADERMODEL> - The header model if exist.
 * @param <FOOTERMODEL> - The Footer model if exist.
 */
public abstract class ApiModel<MODEL extends Model, VIEWMODEL extends ViewModel, HEADERMODEL extends Model, FOOTERMODEL extends Model> {
    /**
     * Replays the latest value to each new subscriber, so a late subscriber still sees the current
     * list.
     */
    private BehaviorSubject<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> behaviorSubject = BehaviorSubject.create();
    /**
     * Emits only values set after subscription, with no replay.
     */
    private PublishSubject<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> publishSubject = PublishSubject.create();
    private ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> lastValue;
    private Subscription checkDefaultSubscription;
    private PublishSubject<ApiModelStatus> publishSubjectStatus = PublishSubject.create();
    private Context context;
    /**
     * Set by fetch() when no one is observing. The next subscription through observe() then runs
     * the fetch.
     */
    private boolean updateOnSubscribe = false;

    public ApiModel(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Loading status of the model
     */
    public enum ApiModelStatus {
        IDLE,
        EMPTY,
        LOADING
    }

    /**
     * Should check if there are cached values to display in case the api call fails
     * or delays @see defaultValue
     */
    public void checkDefault() {
        // A null from defaultValue() means there is no cached value, and the default load is
        // skipped.
        if (defaultValue() != null) {
            // Cancels an earlier default load that is still pending, so at most one is active.
            unsubscribeFetchDefaultValue();
            checkDefaultSubscription = defaultValue().subscribeOn(Schedulers.io())
                    .subscribe(new Action1<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>>() {
                        @Override
                        public void call(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> model) {
                            onNext(model);
                            // Stops the default load after its first value is delivered.
                            unsubscribeFetchDefaultValue();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
        }
    }

    /**
     * Performs the API call and updates all subscribers
     */
    private void forceFetch() {
        // Cleared first, so the doOnSubscribe hooks in observe() do not start a second fetch for
        // the same request.
        updateOnSubscribe = false;
        publishSubjectStatus.onNext(ApiModelStatus.LOADING);
        Log.i("TEST!!!", "forceFetch: ");
        // Wrapping callApi() in just(null).flatMap defers the call until subscription, so with
        // subscribeOn(io) it runs off the calling thread.
        Observable.just((MODEL) null).flatMap(new Func1<MODEL, Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>>>() {
            @Override
            public Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> call(MODEL model) {
                Log.i("TEST!!!", "forceFetch1: ");

                return callApi();
            }
        })
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>>() {
                    @Override
                    public void call(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> model) {
                        onNext(model);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // onError terminates both subjects. Later values are dropped until
                        // observe() replaces them.
                        publishSubjectStatus.onNext(ApiModelStatus.IDLE);
                        behaviorSubject.onError(throwable);
                        publishSubject.onError(throwable);
                    }
                });
    }

    /**
     * The implementation of the api call used to obtain the model to display
     */
    public abstract Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> callApi();

    /**
     * Obtains the view that is displayed on the RecyclerView Just Implement that with your corresponding view
     *
     * @return the view that corresponds to the ModelView that is displayed in each cell of the RecyclerView
     */
    public abstract VIEWMODEL getView(Context context);

    /**
     * If present, returns a value that will be used in checkDefault()
     *
     * @see checkDefault()
     */
    public abstract Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> defaultValue();

    /**
     * Always emits IDLE first. A null model, or a null or empty list, becomes an empty list and is
     * followed by EMPTY. The header and footer are kept when the model is non-null. Subscribers
     * therefore never receive a null list.
     */
    public void onNext(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> model) {
        publishSubjectStatus.onNext(ApiModelStatus.IDLE);
        if (model == null || model.getModels() == null || model.getModels().isEmpty()) {
            if (model != null) {
                setValue(new ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>(new ArrayList<MODEL>(), model.getHeadermodel(), model.getFootermodel()));
            } else {
                setValue(new ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>(new ArrayList<MODEL>(), null, null));
            }
            publishSubjectStatus.onNext(ApiModelStatus.EMPTY);
        } else {
            setValue(model);
        }
    }


    /**
     * sets the value to the behaviorSubject and publishSubject
     *
     * @param model the value to emit
     */
    private void setValue(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> model) {
        this.lastValue = model;
        behaviorSubject.onNext(model);
        publishSubject.onNext(model);
    }

    public abstract Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> observe();

    /**
     * isPublish true gives only future values; false replays the last one. Subjects that have
     * errored are replaced first; the cached value stays.
     */
    protected Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> observe(boolean isPublish) {
        if (behaviorSubject.hasThrowable() || publishSubject.hasThrowable()) {
            behaviorSubject = BehaviorSubject.create();
            publishSubject = PublishSubject.create();
        }
        if (isPublish) {
            return publishSubject.asObservable().doOnSubscribe(new Action0() {
                @Override
                public void call() {
                    // Runs a fetch that fetch() had deferred because there was no observer at the
                    // time.
                    if (updateOnSubscribe) {
                        forceFetch();
                    }
                }
            });
        } else {
            return behaviorSubject.asObservable().doOnSubscribe(new Action0() {
                @Override
                public void call() {
                    if (updateOnSubscribe) {
                        forceFetch();
                    }
                }
            });
        }
    }

    public Observable<ApiModelStatus> observeStatus() {
        return publishSubjectStatus.asObservable();
    }

    public abstract String getKey();

    /**
     * Existing subscribers stay attached to the old subjects and receive nothing more. They must
     * subscribe again through observe().
     */
    public void wipeLocalData() {
        this.lastValue = null;
        behaviorSubject = BehaviorSubject.create();
        publishSubject = PublishSubject.create();
    }

    private void unsubscribeFetchDefaultValue() {
        if (checkDefaultSubscription != null) {
            checkDefaultSubscription.unsubscribe();
        }
    }

    private boolean hasObservers() {
        return (behaviorSubject.hasObservers() || publishSubject.hasObservers());
    }

    /**
     * With an observer present, fetches now. Otherwise the fetch waits for the next subscription
     * made through observe().
     */
    public void fetch() {
        if (hasObservers()) {
            forceFetch();
        } else {
            updateOnSubscribe = true;
        }
    }
}
