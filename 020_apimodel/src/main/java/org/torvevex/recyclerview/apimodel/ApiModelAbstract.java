/*
 * Runs a paged data fetch for a list: subclasses supply the Observable from callApiForFetchData,
 * and this class runs it on the scheduler provider's io thread. Each ResponseModel goes into a
 * replaying subject, and loading state goes out on a second subject. fetch, fetch(config) and
 * fetchMore set latestConfig, then fetch at once if observe() has subscribers, or defer the fetch
 * until the next subscription. lastLoadedNumber counts rows received and sets the start index of
 * the next page. Status is published only for bind-model call types, and each public fetch entry
 * point does nothing while LOADING is the current status.
 */
package org.torvevex.recyclerview.apimodel;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import org.torvevex.recyclerview.model.CallApiConfig;
import org.torvevex.recyclerview.model.CallApiType;
import org.torvevex.recyclerview.model.ResponseModel;
import org.torvevex.recyclerview.provider.SchedulerProvider;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

public abstract class ApiModelAbstract {

    //region variables
    private int lastLoadedNumber = 0;
    /**
     * Holds the running fetch so forceFetch can unsubscribe it before starting another.
     */
    private Subscription callSubscription;

    /**
     * Both subjects replay their latest value, so a late subscriber gets the current status and
     * the last response at once.
     */
    private BehaviorSubject<ApiModelStatus> behaviorSubjectStatus = BehaviorSubject.create();
    private BehaviorSubject<ResponseModel> currentSubject = BehaviorSubject.create();
    /**
     * Set when a fetch is requested with no observers; the next subscription to observe() then
     * starts the fetch.
     */
    private boolean updateOnSubscribe = false;
    private CallApiConfig latestConfig = new CallApiConfig();
    private SchedulerProvider schedulerProvider = new SchedulerProvider();

    private ApiModelActions apiModelActions;

    /**
     * Publishing ERROR replaces LOADING, so isFetching turns false and later fetch calls are
     * accepted again.
     */
    private Action1<Throwable> handleErrorAction1 = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            sendNewStatus(ApiModelAbstract.ApiModelStatus.ERROR);
            throwable.printStackTrace();
        }
    };
    //endregion

    //region internal methods
    //region fetch
    @VisibleForTesting
    protected void forceFetch() {
        updateOnSubscribe = false;

        if (isFetching()) return; //do nothing, when fetching is running!

        // A refresh restarts counting from zero and lets both the listener and the subclass hook
        // clear earlier rows before new ones arrive.
        if (latestConfig.isRefresh() && latestConfig.getCallApiType().isBindModel()) {
            lastLoadedNumber = 0;
            if (apiModelActions != null) apiModelActions.refreshRequested();
            refreshRequested();
        }

        sendNewStatus(ApiModelStatus.LOADING);

        if (callSubscription != null) callSubscription.unsubscribe();
        // No rows go to the final subscriber; doOnNext already forwards each response to
        // currentSubject.
        callSubscription = callApiForFetchData(latestConfig)
                .subscribeOn(schedulerProvider.ioThread())
                .observeOn(schedulerProvider.ioThread())
                .doOnNext(new Action1<ResponseModel>() {
                    @Override
                    public void call(ResponseModel responseModel) {
                        passNewValue(responseModel);
                    }
                })
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        // EMPTY means no rows in total, not in this page: after a refresh the
                        // counter restarts at zero, but a fetchMore that adds nothing to 20
                        // earlier rows ends as IDLE.
                        if (lastLoadedNumber == 0) {
                            sendNewStatus(ApiModelStatus.EMPTY);
                        } else {
                            sendNewStatus(ApiModelStatus.IDLE);
                        }
                    }
                }).subscribe(new Action1<ResponseModel>() {
                    @Override
                    public void call(ResponseModel responseModel) {
                        //do nothing
                    }
                }, handleErrorAction1);

    }

    public boolean isFetching() {
        // Before any status has been sent there is no value, so this is false.
        return behaviorSubjectStatus.hasValue() && behaviorSubjectStatus.getValue() == ApiModelStatus.LOADING;
    }

    @VisibleForTesting
    @NonNull
    protected abstract Observable<ResponseModel> callApiForFetchData(CallApiConfig callApiConfig);

    protected void passNewValue(@NonNull ResponseModel responseModel) {
        // The running total counts every row of every page since the last refresh.
        lastLoadedNumber = lastLoadedNumber + responseModel.getRowItems().size();
        currentSubject.onNext(responseModel);
    }

    @VisibleForTesting
    protected void sendNewStatus(ApiModelStatus status) {
        // For other call types no status is sent, so isFetching stays false and the fetch guards
        // do not block.
        if (!latestConfig.getCallApiType().isBindModel()) return;
        behaviorSubjectStatus.onNext(status);
    }
    //endregion

    private int getCurrentStartIndex() {
        // With 20 rows loaded and 2 added dynamically, the next page starts at index 18.
        return lastLoadedNumber - getNumberOfDynamicAddedRows();
    }

    public void refreshRequested() {

    }

    /**
     * Defaults to zero; an override shifts the start index that fetchMore computes.
     */
    public int getNumberOfDynamicAddedRows() {
        return 0;
    }
    //endregion


    //region public methods
    @CallSuper
    public Observable<ResponseModel> observe() {
        // Built from whichever subject is current when observe() is called, so subscribers taken
        // before renewCurrentSubject keep the old one.
        return currentSubject
                .subscribeOn(schedulerProvider.ioThread())
                .observeOn(schedulerProvider.ioThread())
                .onBackpressureBuffer()
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        if (updateOnSubscribe) forceFetch();
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        // Once the last observer leaves, the status falls back to IDLE.
                        if (!hasObservers()) {
                            sendNewStatus(ApiModelStatus.IDLE);
                        }
                    }
                });
    }

    public Observable<ApiModelStatus> observeStatus() {
        // Repeated statuses are dropped, and a slow consumer only sees the newest one.
        return behaviorSubjectStatus.subscribeOn(schedulerProvider.ioThread()).observeOn(schedulerProvider.ioThread()).distinctUntilChanged().onBackpressureLatest();
    }

    public boolean hasObservers() {
        return currentSubject.hasObservers();
    }

    public void fetch() {
        if (isFetching()) return;

        // Starts from a fresh default config, dropping any start index or call type left by
        // fetchMore.
        latestConfig = new CallApiConfig();
        fetchData();
    }

    public void fetch(@NonNull CallApiConfig callApiConfig) {
        if (isFetching()) return;

        latestConfig = callApiConfig;
        fetchData();
    }

    @VisibleForTesting
    protected void fetchData() {
        if (hasObservers()) {
            forceFetch();
        } else {
            updateOnSubscribe = true;
        }
    }

    public void fetchMore() {
        if (isFetching()) return;

        if(latestConfig != null) {
            // Changes the current config in place, so the getLatestConfig result changes too.
            latestConfig.setCallApiType(CallApiType.BIND_ALL);
            latestConfig.setStartIndex(getCurrentStartIndex());
        } else {
            latestConfig = new CallApiConfig();
        }

        fetchData();
    }

    @VisibleForTesting
    public CallApiConfig getLatestConfig() {
        return latestConfig;
    }

    @VisibleForTesting
    public int getLastLoadedNumber() {
        return lastLoadedNumber;
    }

    @VisibleForTesting
    public boolean isUpdateOnSubscribe() {
        return updateOnSubscribe;
    }

    public int getPageSize(){
        return 10;
    }

    @VisibleForTesting
    public void setSchedulerProvider(SchedulerProvider schedulerProvider) {
        this.schedulerProvider = schedulerProvider;
    }

    //endregion


    public void setApiModelActions(ApiModelActions apiModelActions) {
        this.apiModelActions = apiModelActions;
    }

    /**
     * Replaces the current BehaviorSubject with a new one.
     */
    public void renewCurrentSubject() {
        currentSubject = BehaviorSubject.create();
    }

    //region inner class or interface

    public enum ApiModelStatus {IDLE, EMPTY, LOADING, ERROR}

    //endregion

}
