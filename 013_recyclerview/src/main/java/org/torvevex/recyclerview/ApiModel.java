package org.torvevex.recyclerview;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.torvevex.recyclerview.model.BindableView;
import org.torvevex.recyclerview.model.Model;
import org.torvevex.recyclerview.model.ViewModel;
import org.torvevex.recyclerview.utils.PreferenceHelper;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/***
 * The ApiModel is a class that maintains the state associated with a list of data.
 * Without a kind of a state, it is impossible to maintain some kind of an relationship between the View and it's data.
 * This class provides a safe blueprint for getting data, updating and managing the lifecycle of it.
 * The life cycle of this class is vary important. No matter how simple the relationship between the view and it's data,
 * the model should have a way of declaring the state of it's data (The data can be not present, in loading state, empty etc...)
 * The only way to update / reset / invalidate data is by extending the <strong>ApiModel</strong> and overwrite the methods
 * that receive and process data.
 * @param <MODEL> The base RecyclerModelAdapter model
 * @param <VIEWMODEL> The base RecyclerModelAdapter view model
 * The UI part of this abstraction
 * @param <HEADERMODEL> The model of the header view
 * @param <FOOTERMODEL> The model of the footer view
 */

public abstract class ApiModel<MODEL extends Model,
        VIEWMODEL extends ViewModel,
        HEADERMODEL extends Model,
        FOOTERMODEL extends Model> {
    private Context context;
    /**
     * Replays the latest list to each new subscriber. The PublishSubject below delivers only lists
     * emitted after subscription.
     */
    private BehaviorSubject<List<MODEL>> behaviorSubject = BehaviorSubject.create();
    private PublishSubject<List<MODEL>> publishSubject = PublishSubject.create();
    private PublishSubject<ApiModelStatus> publishSubjectStatus = PublishSubject.create();
    private Subscription checkDefaultSubscription;
    private BindableView<HEADERMODEL> headerView;
    private BindableView<FOOTERMODEL> footerView;
    private List<MODEL> lastValue;
    private boolean updateOnSubscribe = false;

    public ApiModel(Context context) {
        this.context = context;
        // The result is not kept. This call comes before the no-argument getInstance() calls used
        // elsewhere in this class.
        PreferenceHelper.getInstance(getContext());
    }

    public Context getContext() {
        return context;
    }

    /***
     * This method fetches the default value of the ApiModel.
     * Use this method when you want the subscribers to have a default value after the API model is binded to the RecyclerModelAdapter
     * Once the default value is received and processed, the subscription is released.
     */
    public void checkDefault() {
        // defaultValue() is invoked twice here, once for the check and once to subscribe.
        if (defaultValue() != null) {
            // Cancels any earlier default fetch before the field is overwritten, so at most one is
            // tracked.
            unsubscribeFetchDefaultValue();
            checkDefaultSubscription = defaultValue()
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Action1<List<MODEL>>() {
                                   @Override
                                   public void call(List<MODEL> models) {
                                       onNext(models);
                                       unsubscribeFetchDefaultValue();
                                   }
                               },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // Errors from the default value are only printed. The status
                                    // and subjects are left unchanged.
                                    throwable.printStackTrace();
                                }
                            });
        }
    }

    /***
     * Methods returns a RxJava Observable for the concrete ApiModel implementation.
     * Subscribing to this observable means fetching the default value of the ApiModel
     */
    public abstract Observable<List<MODEL>> defaultValue();

    /***
     * Forcefully fetches the value of the ApiModel a.k.a it's data.
     * Subscribing to the default value is initiated by calling the checkDefault() method.
     */
    private void forceFetch() {
        // Cleared so that later subscriptions do not start another fetch.
        updateOnSubscribe = false;
        // LOADING is emitted on the caller's thread, before the io work begins.
        publishSubjectStatus.onNext(ApiModelStatus.LOADING);
        Log.i("TEST!!!", "forceFetch: ");
        // The just/flatMap pair defers callApi() into the chain, so with subscribeOn it is invoked
        // on an io thread rather than on the caller's thread.
        Observable.just((MODEL) null)
                .flatMap(new Func1<MODEL, Observable<List<MODEL>>>() {
                    @Override
                    public Observable<List<MODEL>> call(MODEL m) {
                        Log.i("TEST!!!", "forceFetch1: ");
                        return callApi();
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<List<MODEL>>() {
                               @Override
                               public void call(List<MODEL> models) {
                                   onNext(models);
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // On failure the status goes back to IDLE and both subjects
                                // terminate with the error. No further values reach current
                                // subscribers until observe() is called again and replaces the
                                // subjects.
                                publishSubjectStatus.onNext(ApiModelStatus.IDLE);
                                behaviorSubject.onError(throwable);
                                publishSubject.onError(throwable);
                            }
                        });
    }

    /***
     * Method used to receive the data from the server.
     * Everything is handled, you do nothing, just provide the correct calls
     * @return A RxObseravable for the concrete implementation of the ApiModel
     */
    public abstract Observable<List<MODEL>> callApi();

    /***
     * Method returning the concrete class of the view representation of MODEL
     */
    public abstract VIEWMODEL getView();

    /***
     * Method returning the concrete TYPE of what kind of model this ApiModel represents
     *
     * @return a concrete TYPE to a MODEL object
     */
    public abstract Class<MODEL> getType();

    /***
     * Key used to store the ApiModel data.
     *
     * @return a unique KEY which identifies this ApiModel
     */
    public abstract String getKey();

    /***
     * Invoked when the data is received and has to be displayed on the UI.
     */
    public void onNext(List<MODEL> models) {
        // IDLE is always sent first, so an empty result emits IDLE followed by EMPTY.
        publishSubjectStatus.onNext(ApiModelStatus.IDLE);
        // Null and empty lists are treated alike. Subscribers get a new empty list instead of
        // null, and the entry stored under getKey() is left untouched.
        if (models == null || models.size() == 0) {
            setValue(new ArrayList<>());
            publishSubjectStatus.onNext(ApiModelStatus.EMPTY);
            return;
        }
        // apply() writes asynchronously.
        PreferenceHelper.getInstance().getPrefs().edit().putString(getKey(), models.toString()).apply();
        setValue(models);
    }

    /***
     * Notify the observers that they should display data
     */
    private void setValue(List<MODEL> models) {
        // Updated before emitting, so hasValue() called from a subscriber already sees the new
        // list.
        lastValue = models;
        behaviorSubject.onNext(models);
        publishSubject.onNext(models);
    }

    /***
     * Observe the observable and emit anything from the OnSubscribe
     *
     * @return the last value of the API model
     */
    public abstract Observable<List<MODEL>> observe();

    /***
     * Same as above, but optional to change the publishing observable
     * @see #observe
     *
     * @param isPublish - whether to observe the publish subject instead of the behavior subject
     */
    protected Observable<List<MODEL>> observe(boolean isPublish) {
        // A subject that has received onError can never emit again, so both are replaced before
        // handing out a new observable; the stored data stays. Observables returned earlier stay
        // tied to the old subjects.
        if (behaviorSubject.hasThrowable() || publishSubject.hasThrowable()) {
            behaviorSubject = BehaviorSubject.create();
            publishSubject = PublishSubject.create();
        }
        if (isPublish)
            return publishSubject.asObservable().doOnSubscribe(new Action0() {
                @Override
                public void call() {
                    // This runs for each new subscriber. A fetch() deferred while nobody observed
                    // starts here, and forceFetch() clears the flag, so only the first subscriber
                    // triggers it.
                    if (updateOnSubscribe) {
                        forceFetch();
                    }
                }
            });

        return behaviorSubject.asObservable().doOnSubscribe(new Action0() {
            @Override
            public void call() {
                if (updateOnSubscribe) {
                    forceFetch();
                }
            }
        });
    }

    /***
     * Invoked when the header should display data to the UI.
     *
     * @param headerModel the new data
     */
    public void bindHeaderView(HEADERMODEL headerModel) {
        if (headerView != null) headerView.bind(headerModel);
    }

    /***
     * Set the HeaderView
     * @param headerView
     */
    void setHeaderView(BindableView<HEADERMODEL> headerView) {
        this.headerView = headerView;
    }

    /***
     * Invoked when the footer should display data to the UI.
     *
     * @param footerModel the new data
     */
    public void bindFooterView(FOOTERMODEL footerModel) {
        if (footerView != null) footerView.bind(footerModel);
    }

    /***
     * Set the footerView
     * @param footerView
     */
    void setFooterView(BindableView<FOOTERMODEL> footerView) {
        this.footerView = footerView;
    }

    /***
     * Observable you can check the current state of the ApiModel
     * @see ApiModelStatus
     */
    public Observable<ApiModelStatus> observeStatus() {
        return publishSubjectStatus.asObservable();
    }

    /***
     * @return false if no previous data is found
     */
    public boolean hasValue() {
        // This can load the stored value and emit it to both subjects as a side effect of
        // checkValues().
        return value() != null;
    }

    /***
     * Loads the stored data of this API model if no value is present yet
     */
    private void checkValues() {
        // Storage is read only while nothing is held in memory. A value found there is emitted
        // like a fresh result.
        if (lastValue == null) {
            List<MODEL> m = (List) PreferenceHelper.getInstance().getModelByKey(getKey(), getType());
            if (m != null) setValue(m);
        }
    }

    /***
     * Removes the data associated with this api model
     */
    public void wipeLocalData() {
        lastValue = null;
        PreferenceHelper.getInstance().getPrefs().edit().remove(getKey()).apply();
        // Fresh subjects have no observers. Anyone still subscribed to the old ones receives
        // nothing more, and hasObservers() is false until observe() is called again.
        behaviorSubject = BehaviorSubject.create();
        publishSubject = PublishSubject.create();
    }

    /***
     * Method to return the value of the ApiModel
     */
    private List<MODEL> value() {
        checkValues();
        return lastValue;
    }

    /***
     * Stops fetching the default value
     */
    private void unsubscribeFetchDefaultValue() {
        // Null when checkDefault() never subscribed.
        if (checkDefaultSubscription != null) checkDefaultSubscription.unsubscribe();
    }

    /***
     * If there are observerse updating the api model will start straight away.
     * If it's the first time, the fetch will start when when somebody observers
     * the ApiModel
     */
    public void fetch() {
        // With no subscriber on either subject, the fetch is postponed until the next subscription
        // made through observe().
        if (hasObservers()) forceFetch();
        else updateOnSubscribe = true;
    }

    /***
     * Checks if the subjects have any observers
     */
    private boolean hasObservers() {
        return behaviorSubject.hasObservers() || publishSubject.hasObservers();
    }

    public enum ApiModelStatus {
        IDLE, EMPTY, LOADING
    }
}
