/*
 * Base class for a paged data source that sends pages of rows and a loading status to its
 * observers through Rx subjects. fetchData either fetches at once, when the response stream has
 * observers, or waits until the next subscription to observe(). forceFetch runs
 * callApiForFetchData on the io scheduler with an offset taken from getCurrentRange. passNewValue
 * or the error action then turns the result into a response and a status. lastLoadedNumber counts
 * the rows delivered and is reset on refresh, so each fetch continues where the previous page
 * ended.
 */
package org.torvevex.recyclerview.apimodel;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.util.Log;
import android.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;

import org.torvevex.recyclerview.model.Model;
import org.torvevex.recyclerview.model.ResponseModel;
import org.torvevex.recyclerview.model.RowItem;
import org.torvevex.recyclerview.model.ViewModel;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public abstract class ApiModelAbstract<MODEL extends Model & Serializable, VIEWMODEL extends ViewModel<MODEL>> {

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public enum ApiModelStatus {IDLE, EMPTY, LOADING}

    private Context context;
    /**
     * A new subscriber gets the latest status at once, and LOADING is what marks a fetch as
     * running.
     */
    private BehaviorSubject<ApiModelStatus> behaviorSubjectStatus = BehaviorSubject.<ApiModelStatus>create();
    /**
     * A PublishSubject does not replay, so a subscriber misses any page sent before it subscribed,
     * which is why a fetch is deferred until someone subscribes.
     */
    private PublishSubject<ResponseModel> currentSubject = PublishSubject.create();
    /**
     * Set when fetchData finds no observers, and cleared at the start of forceFetch even if that
     * call then returns early.
     */
    private boolean updateOnSubscribe = false;
    /**
     * Rows delivered since the last refresh; it sets the offset of the next fetch.
     */
    private int lastLoadedNumber = 0;
    private Subscription callSubscription;

    ApiModelAbstract(Context context) {
        this.context = context;
    }

    private void forceFetch() {
        updateOnSubscribe = false;
        if(isFetching()){
            return;
        }
        behaviorSubjectStatus.onNext(ApiModelStatus.LOADING);
        Log.i("ApiModelAbstract", "forceFetch: ");
        // Cancels an earlier call that is no longer counted as fetching, so a late result from it
        // cannot be delivered.
        if (callSubscription != null) {
            callSubscription.unsubscribe();
        }
        // Starting from a null item builds the API call inside flatMap on the io thread, so an
        // exception thrown there reaches handleErrorAction1.
        callSubscription = Observable.just((MODEL) null)
                .doOnError(handleErrorAction1)
                .flatMap(new Func1<MODEL, Observable<ResponseModel>>() {
                    @Override
                    public Observable<ResponseModel> call(MODEL model) {
                        Log.i("ApiModelAbstract", "forceFetch1: ");
                        // With 20 rows loaded, a page size of 10 and no dynamic rows, first is 20
                        // + 10 - 0 = 30, so the offset is 30 - 10 = 20.
                        return callApiForFetchData(getCurrentRange().first - getPageSize());
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<ResponseModel>() {
                    @Override
                    public void call(ResponseModel responseModel) {
                        passNewValue(responseModel);
                    }
                }, handleErrorAction1);
    }


    /**
     * An error sets the status back to IDLE and sends an empty response carrying the throwable,
     * rather than ending the stream with onError.
     */
    private Action1<Throwable> handleErrorAction1 = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            behaviorSubjectStatus.onNext(ApiModelStatus.IDLE);
            currentSubject.onNext(new ResponseModel(new ArrayList<RowItem>(), null, null, throwable));
        }
    };

    public boolean isFetching() {
        // A call subscription that has finished or been cancelled counts as not fetching, even if
        // the status still reads LOADING.
        return behaviorSubjectStatus.hasValue() && behaviorSubjectStatus.getValue() == ApiModelStatus.LOADING && callSubscription != null && !callSubscription.isUnsubscribed();
    }

    Observable<ResponseModel> callApiForFetchData(int offset) {
        return null;
    }

    public abstract String getKey();

    void passNewValue(ResponseModel responseModel) {
        behaviorSubjectStatus.onNext(ApiModelStatus.IDLE);
        // A non-empty page is delivered and counted. An empty page that is not a refresh only sets
        // IDLE, so observers keep the rows they already have. A null or empty refresh sends an
        // empty response and then sets EMPTY.
        if (responseModel != null && responseModel.getRowItems() != null && !responseModel.getRowItems().isEmpty()) {
            setValue(responseModel);
        } else if (responseModel == null || responseModel.isRefresh()) {
            setValue(new ResponseModel(new ArrayList<RowItem>(), null, null));
            behaviorSubjectStatus.onNext(ApiModelStatus.EMPTY);
        }
    }

    private void setValue(ResponseModel responseModel) {
        Log.i("ApimodelAbstract", "setValue lastLoadedNumber:" + lastLoadedNumber);
        // With 10 rows already counted, a page of 10 rows brings the count to 20.
        lastLoadedNumber += responseModel.getRowItems().size();
        currentSubject.onNext(responseModel);
    }

    public Pair<Integer, Integer> getCurrentRange() {
        return new Pair<>(lastLoadedNumber + getPageSize() - getNumberOfDynamicAddedRows(), getPageSize());
    }

    public Pair<Integer, Integer> getDefaultRange() {
        return new Pair<>(0, getPageSize());
    }

    public int getNumberOfDynamicAddedRows() {
        return 0;
    }

    public void refreshRequested() {
    }

    /**
     * On subscribe, this runs a deferred fetch. On unsubscribe, it sets the status to IDLE once no
     * observer is left.
     */
    @CallSuper
    public Observable<ResponseModel> observe() {
        return currentSubject.asObservable()
                .onBackpressureDrop()
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        if (!hasObservers()) {
                            behaviorSubjectStatus.onNext(ApiModelStatus.IDLE);
                        }
                    }
                })
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        if (updateOnSubscribe) {
                            forceFetch();
                        }
                    }
                });
    }

    public Observable<ApiModelStatus> observeStatus() {
        // New status subscribers get the latest value, and a slow one gets the latest pending status.
        return behaviorSubjectStatus.asObservable().onBackpressureLatest();
    }

    public boolean hasObservers() {
        return currentSubject.hasObservers();
    }

    void fetchData(boolean refresh) {
        // A running fetch skips this one, so the count it is adding to stays.
        if (refresh && !isFetching()) {
            // The count is reset before fetching so that the offset starts again at zero.
            lastLoadedNumber = 0;
            refreshRequested();
        }
        // Without observers, the result would be lost, so the fetch is left for the next
        // subscription to observe().
        if (hasObservers()) {
            forceFetch();
        } else {
            updateOnSubscribe = true;
        }
    }

    public void fetchMore() {
        fetchData(false);
    }

    public abstract VIEWMODEL getView(Context context);

    public abstract void fetch();

    protected int getPageSize() {
        return 10;
    }
}
