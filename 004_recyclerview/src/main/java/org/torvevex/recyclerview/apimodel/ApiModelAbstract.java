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

/**
 * Central class for managing a Recyclerview. it repeatedly fetches data from api until user reaches the last item and then automatically shows
 * a progressbar and fetches more data.
 * A header and a footer is supported.
 * 
 * @param <MODEL> The class used for each item of the recyclerview (such as CommentsModel class)
 * @param <VIEWMODEL> The ViewModel class used for showing each item (such as the ViewModel used for a row of a recyclerview)
 * @param <HEADERMODEL> The model used for header view
 * @param <FOOTERMODEL> The model used for footer view
 *
 */
public abstract class ApiModelAbstract<MODEL extends Model, VIEWMODEL extends ViewModel<MODEL>, HEADERMODEL extends Model, FOOTERMODEL extends Model> {


    /**
     * Start index for the next API call. setValue overwrites it with the response's current size,
     * and fetchData moves it forward by one page.
     */
    private int lastLoadedNumber = 0;

    private Context context;
    private BehaviorSubject<ApiModelStatus> behaviorSubjectStatus = BehaviorSubject.create();
    /**
     * Set when a fetch is requested while nobody observes. The next subscription runs the fetch.
     */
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

    /**
     * Must be implemented for custom caching behavior. subscribers will subscribe to this and get the data from it.
     * subjects are useful, because they can be re-used and are always holding the latest value delivered to them, regardless to their subscriber count.
     * Hotsubscribers are those subscribers which are subscribed to an object regardless of value callbacks.
     * to check if we have Hotsubscribers, we can use subject.hasObservers()
     */
    abstract BehaviorSubject<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> getCurrentBehaviorSubject();


    private void forceFetch() {
        // The deferred request is used up even if a fetch is already running, so it will not fire
        // again on a later subscribe.
        updateOnSubscribe = false;
        // Only one fetch runs at a time. LOADING is published before the request starts, so a
        // repeated call returns here.
        if (isFetching()) {
            return;
        }
        behaviorSubjectStatus.onNext(ApiModelStatus.LOADING);
        Log.i("ApiModelAbstract", "forceFetch: ");
        // The API call is made inside flatMap so that subscribeOn moves it to the io scheduler
        // instead of the calling thread.
        Observable.just((MODEL) null)
                .flatMap(new Func1<MODEL, Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>>>() {
                    @Override
                    public Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> call(MODEL model) {
                        Log.i("ApiModelAbstract", "forceFetch1: ");
                        return callApiForFetchData(lastLoadedNumber);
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
                        // The status returns to IDLE so that a later fetch is not blocked. The
                        // error ends the data subject, and observe() then wipes local data.
                        behaviorSubjectStatus.onNext(ApiModelStatus.IDLE);
                        getCurrentBehaviorSubject().onError(throwable);
                    }
                });
    }


    public boolean isFetching() {
        // Returns false until a status has been published.
        return behaviorSubjectStatus.hasValue() && behaviorSubjectStatus.getValue() == ApiModelStatus.LOADING;
    }

    Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> callApiForFetchData(int startIndex) {
        return null;
    }

    public abstract String getKey();

    /**
     * The status always passes through IDLE. A null or empty response still publishes an empty
     * list, keeping any header, footer and current size, and then sets EMPTY.
     */
    public void onNext(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> model) {
        behaviorSubjectStatus.onNext(ApiModelStatus.IDLE);
        if (model == null || model.getModels() == null || model.getModels().isEmpty()) {
            if (model != null) {
                setValue(new ResponseModel<>(new ArrayList<MODEL>(), model.getHeadermodel(), model.getFootermodel(), model.getCurrentSize()));
            } else {
                setValue(new ResponseModel<>(new ArrayList<MODEL>(), null, null));
            }
            behaviorSubjectStatus.onNext(ApiModelStatus.EMPTY);
        } else {
            setValue(model);
        }
    }

    private void setValue(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> model) {
        Log.i("ApimodelAbstract", "setValue lastLoadedNumber:" + lastLoadedNumber + " getCurrentSize:" + model.getCurrentSize());
        // With the three-argument ResponseModel constructor this resets to 0. With a size of 30,
        // the next fetchMore starts at 40.
        lastLoadedNumber = model.getCurrentSize();
        getCurrentBehaviorSubject().onNext(model);
    }

    /**
     * Subscribes to behaviorsubject, decides if the cache should be cleared or not, decides when to force update cache
     */
    @CallSuper
    public Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> observe() {
        // A subject that has received an error is terminated, so local data is wiped before a new
        // stream is handed out.
        if (getCurrentBehaviorSubject().hasThrowable()) {
            wipeLocalData();
        }
        return getCurrentBehaviorSubject().asObservable()
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        //reset status when last subscriber unsubscribes
                        if (!hasObservers()) {
                            behaviorSubjectStatus.onNext(ApiModelStatus.IDLE);
                        }
                    }
                })
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        if(updateOnSubscribe) {
                            //we have a forceUpdate request
                            forceFetch();
                        }
                    }
                });
    }

    public Observable<ApiModelStatus> observeStatus() {
        // Keeps the latest pending status for slow consumers.
        return behaviorSubjectStatus.asObservable().onBackpressureLatest();
    }

    /**
     * You should delete inmemory/local disk cache.
     */
    public abstract void wipeLocalData();

    private boolean hasObservers() {
        return getCurrentBehaviorSubject().hasObservers();
    }

    void fetchData(boolean forceFetch) {
        // A forced fetch restarts from index 0. Otherwise the index moves forward by one page
        // size.
        if (forceFetch) {
            lastLoadedNumber = 0;
        } else {
            lastLoadedNumber += getPageSize();
        }
        if (hasObservers()) {
            forceFetch();
        } else {
            updateOnSubscribe = true;
        }
    }

    public void fetchMore() {
        fetchData(false);
    }

    /**
     * Creates the ViewModel used for showing an item.
     */
    public abstract VIEWMODEL getView(Context context);

    public abstract void fetch();

    /**
     * Default page size. Subclasses may override it.
     */
    int getPageSize() {
        return 10;
    }

    public enum ApiModelStatus {
        IDLE, EMPTY, LOADING
    }

}
