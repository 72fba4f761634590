/*
 * Caches one data source's list of models and pushes it to subscribers through Rx subjects, with
 * LOADING/IDLE status reported on its own stream. Subclasses supply callApi, defaultValue, the
 * preference key and the model type. fetch runs callApi on the io scheduler at once if anyone
 * observes; otherwise it defers the call to the next subscription made through observe(boolean).
 * Every result passes through onNext, which stores its toString under getKey() in preferences,
 * caches it in lastValue and emits it on both subjects. Header and footer views are optional and
 * are bound only once they have been set.
 */
package org.torvevex.recyclerview;

import android.content.Context;
import android.util.Log;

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

public abstract class ApiModel<MODEL extends Model, VIEWMODEL extends ViewModel, HEADERMODEL extends Model, FOOTERMODEL extends Model> {
    private Context context;
    /**
     * Replays the latest list to each new subscriber, while publishSubject delivers only lists
     * emitted after subscribing. Both are replaced after an error or by wipeLocalData, so
     * observables handed out earlier receive nothing more.
     */
    private BehaviorSubject<List<MODEL>> behaviorSubject = BehaviorSubject.create();
    private PublishSubject<List<MODEL>> publishSubject = PublishSubject.create();

    private PublishSubject<ApiModelStatus> publishSubjectStatus = PublishSubject.create();
    /**
     * Last list given to setValue, or null until a result arrives or checkValues restores one from
     * preferences.
     */
    private List<MODEL> lastValue;

    public enum ApiModelStatus {
        IDLE, LOADING
    }

    private Subscription checkDefaultSubscription;

    /**
     * Set by fetch when nobody observes. forceFetch clears it first, so only the next subscription
     * triggers a fetch, not every later one.
     */
    private boolean updateOnSubscribe = false;

    public ApiModel(Context context) {
        this.context = context;
        // This is the only place the helper gets the context; later calls use the no-argument
        // getInstance().
        PreferenceHelper.getInstance(getContext());
    }

    public Context getContext() {
        return context;
    }

    public void checkDefault() {
        // defaultValue() is called twice here, once for the null check and once to subscribe. Any
        // earlier default subscription is cancelled first, so only the newest one can reach
        // onNext. Errors are only printed and leave the status unchanged.
        if (defaultValue() != null) {
            unsubscribeFetchDefaultValue();
            this.checkDefaultSubscription = defaultValue().subscribeOn(Schedulers.io()).subscribe(new Action1<List<MODEL>>() {
                @Override
                public void call(List<MODEL> resultList) {
                    onNext(resultList);
                    // Unsubscribing after the first list ignores anything else the default source
                    // would emit.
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
     * Clears the deferred flag first, then reports LOADING. A null or empty list from callApi() is
     * filtered out, so no data is emitted for it; IDLE follows when the call ends.
     */
    private void forceFetch() {
        updateOnSubscribe = false;
        publishSubjectStatus.onNext(ApiModelStatus.LOADING);
        Log.i("TEST!!!", "forceFetch: ");
        // Starts from a placeholder item so the API call itself runs on the io scheduler
        Observable.<MODEL>just(null).flatMap(new Func1<MODEL, Observable<List<MODEL>>>() {
            @Override
            public Observable<List<MODEL>> call(MODEL model) {
                Log.i("TEST!!!", "forceFetch1: ");
                return callApi();
            }
        }).filter(new Func1<List<MODEL>, Boolean>() {
            @Override
            public Boolean call(List<MODEL> models) {
                Log.i("TEST!!!", "forceFetch2: ");
                return models != null && models.size() != 0;
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Action1<List<MODEL>>() {
            @Override
            public void call(List<MODEL> resultList) {
                onNext(resultList);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // An error ends both subjects, and nothing emits on them again until
                // observe(boolean) swaps in fresh ones.
                publishSubjectStatus.onNext(ApiModelStatus.IDLE);
                behaviorSubject.onError(throwable);
                publishSubject.onError(throwable);
            }
        }, new Action0() {
            // A call that ends without a non-empty list still leaves LOADING.
            @Override
            public void call() {
                publishSubjectStatus.onNext(ApiModelStatus.IDLE);
            }
        });
    }

    public abstract Observable<List<MODEL>> callApi();

    public abstract VIEWMODEL getView();

    public abstract Observable<List<MODEL>> defaultValue();

    public abstract String getKey();

    public abstract Class<MODEL> getType();

    public void onNext(List<MODEL> result) {
        // A null list is ignored and leaves the status as it was. For a list of three models,
        // status goes IDLE, the list's toString is saved under getKey(), and the list reaches both
        // subjects.
        if (result != null) {
            publishSubjectStatus.onNext(ApiModelStatus.IDLE);
            PreferenceHelper.getInstance().getPrefs().edit().putString(getKey(), result.toString()).apply();
            setValue(result);
        }
    }

    private void setValue(List<MODEL> result) {
        this.lastValue = result;
        behaviorSubject.onNext(result);
        publishSubject.onNext(result);
    }

    public abstract Observable<List<MODEL>> observe();

    protected Observable<List<MODEL>> observe(boolean publish) {
        // Subjects that already failed cannot emit again, so start over with fresh ones; the
        // cached and stored list stay.
        if (behaviorSubject.hasThrowable() || publishSubject.hasThrowable()) {
            behaviorSubject = BehaviorSubject.create();
            publishSubject = PublishSubject.create();
        }
        if (publish) {
            return publishSubject.asObservable().doOnSubscribe(new Action0() {
                @Override
                public void call() {
                    // The flag is read when the subscription happens, not when observe() is
                    // called, so a fetch() in between still counts.
                    if (updateOnSubscribe) {
                        forceFetch();
                    }
                }
            });
        }
        else {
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

    private BindableView<HEADERMODEL> headerView;

    public void bindHeaderView(HEADERMODEL headerModel) {
        if (headerView != null) {
            headerView.setModel(headerModel);
        }
    }

    void setHeaderView(BindableView<HEADERMODEL> headerView) {
        this.headerView = headerView;
    }

    private BindableView<FOOTERMODEL> footerView;

    public void bindFooterView(FOOTERMODEL footerModel) {
        if (footerView != null) {
            footerView.setModel(footerModel);
        }
    }

    void setFooterView(BindableView<FOOTERMODEL> footerView) {
        this.footerView = footerView;
    }

    public Observable<ApiModelStatus> observeStatus() {
        return publishSubjectStatus.asObservable();
    }

    public boolean hasValue() {
        return value() != null;
    }

    private void checkValues() {
        if (lastValue == null) {
            // Unchecked cast of whatever the helper returns for this key and type. A null result
            // leaves lastValue null, so hasValue() stays false.
            List<MODEL> valueModel = (List<MODEL>) PreferenceHelper.getInstance().getModelByKey(getKey(), getType());
            if (valueModel != null) {
                setValue(valueModel);
            }
        }
    }

    /**
     * Existing subscribers keep the old subjects and receive no further lists, so callers must
     * observe() again.
     */
    public void wipeLocalData() {
        lastValue = null;
        PreferenceHelper.getInstance().getPrefs().edit().remove(getKey()).apply();
        behaviorSubject = BehaviorSubject.create();
        publishSubject = PublishSubject.create();
    }

    private List<MODEL> value() {
        checkValues();
        return lastValue;
    }

    private void unsubscribeFetchDefaultValue() {
        if (checkDefaultSubscription != null) {
            checkDefaultSubscription.unsubscribe();
        }
    }

    private boolean hasObservers() {
        // Checks only the current subjects, so observers of subjects replaced after an error or a
        // wipe are not counted.
        return behaviorSubject.hasObservers() || publishSubject.hasObservers();
    }

    public void fetch() {
        if (hasObservers()) {
           forceFetch();
        } else {
            // Nobody is listening yet; fetch as soon as someone subscribes
            updateOnSubscribe = true;
        }
    }
}
