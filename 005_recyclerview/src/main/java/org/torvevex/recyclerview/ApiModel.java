/*
 * Caches a list of models for one keyed data source and publishes it to RxJava observers, along
 * with an IDLE/LOADING status stream. Subclasses supply the network call, an optional default
 * list, the storage key and the model type. Every accepted list goes through onNext, which sets
 * the status to IDLE and writes the list's string form to shared preferences under getKey().
 * onNext then pushes the list into a behavior subject, which replays the latest list, and a
 * publish subject, which sends later lists only. fetch starts forceFetch at once, or, with no
 * observers, arms a flag so that the next subscription through observe(boolean) starts it.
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

public abstract class ApiModel<MODEL extends Model, VIEWMODEL extends ViewModel,
        HEADERMODEL extends Model, FOOTERMODEL extends Model> {
    /**
     * LOADING is sent only when forceFetch starts; IDLE is sent when a list arrives or a fetch
     * fails or completes.
     */
    public enum ApiModelStatus {IDLE, LOADING}
    /**
     * Replays the latest list to each new subscriber; returned by observe(false).
     */
    private BehaviorSubject<List<MODEL>> behaviorSubject = BehaviorSubject.create();
    /**
     * Delivers only lists emitted after subscription; returned by observe(true).
     */
    private PublishSubject<List<MODEL>> publishSubject = PublishSubject.create();
    private PublishSubject<ApiModelStatus> publishSubjectStatus = PublishSubject.create();
    /**
     * Latest list pushed through setValue; while null, value() falls back to the list stored in
     * preferences.
     */
    private List<MODEL> lastValue;
    private Subscription checkDefaultSubscription;
    /**
     * Set by fetch when nobody observes; forceFetch clears it first, so only the first
     * subscription afterwards starts a call.
     */
    private boolean updateOnSubscribe = false;
    private Context context;
    private BindableView<HEADERMODEL> headerView;
    private BindableView<FOOTERMODEL> footerView;

    public ApiModel(Context context){
        this.context = context;
        // Called with the context before the no-argument getInstance() calls in onNext,
        // checkValues and wipeLocalData.
        PreferenceHelper.getInstance(getContext());
    }

    public Context getContext(){return context;}

    public abstract Observable<List<MODEL>> callApi();
    public abstract Observable<List<MODEL>> defaultValue();
    public abstract String getKey();
    public abstract Class<MODEL> getType();
    public abstract VIEWMODEL getView();
    public abstract Observable<List<MODEL>> observe();


    /**
     * A null list is ignored entirely: status stays as it was and nothing is stored. An empty list
     * is accepted here; only forceFetch filters empty lists out.
     */
    public void onNext(List<MODEL> models){
        if(models != null){
            publishSubjectStatus.onNext(ApiModelStatus.IDLE);
            PreferenceHelper.getInstance().getPrefs().edit().putString(getKey(), models.toString()).apply();
            setValue(models);
        }
    }

    /**
     * Updates memory and both subjects without writing to preferences, so checkValues can
     * republish a stored list without saving it again.
     */
    private void setValue(List<MODEL> models){
        lastValue = models;
        behaviorSubject.onNext(models);
        publishSubject.onNext(models);
    }

    /**
     * Loads the default list on an io thread and passes it through onNext, so it is stored and
     * published like a fetched list. Any earlier default subscription is dropped first, and the
     * subscription is ended after the list it delivers; errors are only printed.
     */
    public void checkDefault(){
        if(defaultValue() != null){
            unsubscribeFetchDefaultValue();
            checkDefaultSubscription = defaultValue().subscribeOn(Schedulers.io()).subscribe(new Action1<List<MODEL>>() {
                @Override public void call(List<MODEL> models) {
                    onNext(models);
                    unsubscribeFetchDefaultValue();
                }
            }, new Action1<Throwable>() {
                @Override public void call(Throwable throwable) {throwable.printStackTrace();}
            });
        }
    }

    @SuppressWarnings("unchecked")
    private void forceFetch() {
        updateOnSubscribe = false;
        publishSubjectStatus.onNext(ApiModelStatus.LOADING);
        Log.i("TEST!!!", "forceFetch: ");
        Observable.just(null)
                .flatMap(new Func1<Object, Observable<List<MODEL>>>() {
                    @Override
                    public Observable<List<MODEL>> call(Object o) {
                        Log.i("TEST!!!", "forceFetch1: ");
                        return callApi();
                    }
                })
                .filter(new Func1<List<MODEL>, Boolean>() {
                    @Override
                    public Boolean call(List<MODEL> models) {
                        Log.i("TEST!!!", "forceFetch2: ");
                        return models != null && models.size() != 0;
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<List<MODEL>>() {
                    @Override public void call(List<MODEL> models) {
                        onNext(models);

                    }
                }, new Action1<Throwable>() {
                    // An error terminates both subjects. The next observe(boolean) call sees
                    // hasThrowable() and swaps in fresh subjects, keeping the stored list.
                    @Override public void call(Throwable throwable) {
                        publishSubjectStatus.onNext(ApiModelStatus.IDLE);
                        behaviorSubject.onError(throwable);
                        publishSubject.onError(throwable);

                    }
                }, new Action0() {
                    // A call that ends without a non-empty list still leaves LOADING.
                    @Override public void call() {publishSubjectStatus.onNext(ApiModelStatus.IDLE);}
                });
    }

    /**
     * With update true the subscriber waits for the next list; with false it first gets the
     * current list replayed. In both cases subscribing starts forceFetch if fetch was called while
     * nothing observed.
     */
    protected Observable<List<MODEL>> observe(boolean update) {
        // Only the failed subjects are replaced; the cached and stored list stay.
        if(behaviorSubject.hasThrowable() || publishSubject.hasThrowable()) {
            behaviorSubject = BehaviorSubject.create();
            publishSubject = PublishSubject.create();
        }

        if (update) {
            return publishSubject.asObservable().doOnSubscribe(new Action0() {
                @Override public void call() {
                    if (updateOnSubscribe) forceFetch();

                }
            });

            }else {
                return behaviorSubject.asObservable().doOnSubscribe(new Action0() {
                    @Override public void call() {
                        if (updateOnSubscribe) forceFetch();

                    }
                });

        }
    }

    /**
     * Does nothing until setHeaderView has been called.
     */
    public void bindHeaderView(HEADERMODEL model){
        if(headerView!= null){
            headerView.setModel(model);
        }
    }

    /**
     * TorvevexRecyclerView passes the view in; the null model hides it right away.
     */
    void setHeaderView(BindableView<HEADERMODEL> headerView){
        this.headerView = headerView;
        this.headerView.setModel(null);
    }

    public void bindFooterView(FOOTERMODEL model){
        if (footerView != null){
            footerView.setModel(model);
        }
    }

    void setFooterView(BindableView<FOOTERMODEL> footerView){
        this.footerView = footerView;
        this.footerView.setModel(null);
    }


    /**
     * A publish subject, so a new subscriber does not learn the current status, only later
     * changes.
     */
    public Observable<ApiModelStatus> observeStatus(){
        return publishSubjectStatus.asObservable();
    }

    /**
     * Not side-effect free: with nothing in memory, value() loads the stored list and pushes it to
     * both subjects.
     */
    public boolean hasValue() {
        return value() != null;
    }

    /**
     * Reads from preferences only while memory is empty, so the stored entry is read at most once
     * until wipeLocalData clears memory.
     */
    private void checkValues() {
        if (lastValue == null) {
            List<MODEL> value = (List<MODEL>) PreferenceHelper.getInstance().getModelByKey(getKey(),getType());
            if (value != null) setValue(value);
        }
    }

    /**
     * Current subscribers remain on the old subjects and get no later lists until they call
     * observe again.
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

    private void unsubscribeFetchDefaultValue(){
        if (checkDefaultSubscription != null) checkDefaultSubscription.unsubscribe();
    }

    /**
     * The status stream is not counted, so a listener on observeStatus alone does not make fetch
     * start a call.
     */
    private boolean hasObservers() {
        return behaviorSubject.hasObservers() || publishSubject.hasObservers();
    }

    public void fetch() {
        // For example, a swipe refresh while the list is subscribed goes straight to forceFetch.
        if (hasObservers()) {
            forceFetch();
        } else {
            // no one is listening yet: fetch as soon as someone subscribes
            updateOnSubscribe = true;
        }
    }


}
