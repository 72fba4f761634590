/*
 * Loads rows through a subclass's callApiForFetchData, republishes them on a replaying row stream
 * and reports progress on a second status stream. fetch, fetchMore and fetchData choose the
 * config, then either start the call at once or mark it pending until observe() is subscribed.
 * forceFetch runs the call, counts the delivered rows in lastLoadedNumber and ends with EMPTY,
 * IDLE or ERROR. The LOADING status also serves as the busy flag that makes new fetch requests
 * return early.
 */
package org.torvevex.recyclerview.apimodel;

import android.support.annotation.CallSuper;
import android.support.annotation.VisibleForTesting;

import io.reactivex.Flowable;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.processors.BehaviorProcessor;

import org.reactivestreams.Subscription;
import org.torvevex.recyclerview.model.CallApiConfig;
import org.torvevex.recyclerview.model.CallApiType;
import org.torvevex.recyclerview.model.ResponseModel;
import org.torvevex.recyclerview.provider.SchedulerProvider;

public abstract class ApiModelAbstract {
    /**
     * Running count of rows passed on since the last refresh; fetchMore derives the next start
     * index from it.
     */
    private int lastLoadedNumber = 0;

    private BehaviorProcessor<ApiModelStatus> behaviorProcessorStatus = BehaviorProcessor.create();
    private BehaviorProcessor<ResponseModel> currentProcessor = BehaviorProcessor.create();

    /**
     * Set when a fetch is asked for while no one observes the rows; forceFetch clears it.
     */
    private boolean updateOnSubscribe = false;
    private CallApiConfig latestConfig = new CallApiConfig();

    private SchedulerProvider schedulerProvider = new SchedulerProvider();

    public enum ApiModelStatus {
        IDLE, EMPTY, LOADING, ERROR;
    }

    private ApiModelActions apiModelActions;

    private Disposable callDisposable;

    /**
     * Every failure of the api call ends here, so the status becomes ERROR (for bind-model call
     * types) and stays so until another status is sent.
     */
    private Consumer<Throwable> handleErrorAction1 = new Consumer<Throwable>() {
        @Override
        public void accept(@NonNull Throwable throwable) throws Exception {
            sendNewStatus(ApiModelStatus.ERROR);
            throwable.printStackTrace();
        }
    };


    /**
     * Busy only while the latest status is LOADING; sendNewStatus drops statuses for call types
     * that don't bind the model, so such calls never count as fetching.
     */
    public boolean isFetching() {
        return behaviorProcessorStatus.hasValue() && behaviorProcessorStatus.getValue() == ApiModelStatus.LOADING;
    }

    @VisibleForTesting
    protected
    @android.support.annotation.NonNull
    abstract Flowable<ResponseModel> callApiForFetchData(CallApiConfig callApiConfig);

    protected void passNewValue(@android.support.annotation.NonNull ResponseModel responseModel) {
        // A copy, as fetchMore changes latestConfig in place.
        if (responseModel.getConfig() == null) {
            responseModel.setConfig(new CallApiConfig(latestConfig.getStartIndex(), latestConfig.getCallApiType()));
        }
        // Pages of 10 and then 7 rows leave the count at 17 until a refresh resets it.
        lastLoadedNumber = lastLoadedNumber + responseModel.getRowItems().size();
        currentProcessor.onNext(responseModel);
    }

    @VisibleForTesting
    protected void sendNewStatus(ApiModelStatus status) {
        // Calls whose type does not bind the model leave the status stream unchanged.
        if(!latestConfig.getCallApiType().isBindModel()) {
            return;
        }
        behaviorProcessorStatus.onNext(status);
    }

    private int getCurrentStartIndex() {
        // With 30 rows loaded and getNumberOfDynamicAddedRows returning 2, the next page starts at
        // 28; with the default of zero the start index equals the loaded count.
        return lastLoadedNumber - getNumberOfDynamicAddedRows();
    }

    public int getNumberOfDynamicAddedRows() {
        return 0;
    }

    public void refreshRequested() {
        // ignore
    }

    @CallSuper
    public Flowable<ResponseModel> observe() {
        // The chain is built over the processor current at call time, so renewCurrentSubject does
        // not reach existing subscribers. A pending fetch runs when a subscriber arrives, and
        // after a cancel the status returns to IDLE once the processor has no subscribers left.
        return currentProcessor
                .subscribeOn(schedulerProvider.ioThread())
                .observeOn(schedulerProvider.ioThread())
                .onBackpressureBuffer()
                .doOnSubscribe(new Consumer<Subscription>() {
                    @Override
                    public void accept(@NonNull Subscription subscription) throws Exception {
                        if (updateOnSubscribe) {
                            forceFetch();
                        }
                    }
                })
                .doOnCancel(new Action() {
                    @Override
                    public void run() throws Exception {
                        if (!hasSubscribers()) {
                            sendNewStatus(ApiModelStatus.IDLE);
                        }
                    }
                });
    }

    public Flowable<ApiModelStatus> observeStatus() {
        // Holds the latest pending status for a slow consumer.
        return behaviorProcessorStatus.subscribeOn(schedulerProvider.ioThread())
                .observeOn(schedulerProvider.ioThread())
                .distinctUntilChanged()
                .onBackpressureLatest();
    }

    public boolean hasSubscribers() {
        return currentProcessor.hasSubscribers();
    }

    public void fetch() {
        if (isFetching()) {
            return;
        }
        latestConfig = new CallApiConfig();
        fetchData();
    }

    public void fetch(@android.support.annotation.NonNull CallApiConfig callApiConfig) {
        if (isFetching()) {
            return;
        }
        latestConfig = callApiConfig;
        fetchData();
    }

    @VisibleForTesting
    protected void fetchData() {
        if (hasSubscribers()) {
            forceFetch();
        } else {
            updateOnSubscribe = true;
        }
    }

    @VisibleForTesting
    protected void forceFetch() {
        // Cleared before the busy check, so a pending request is consumed even when a call is
        // already running.
        updateOnSubscribe = false;

        if (isFetching()) return;

        // A refresh that binds the model resets the row count and tells both the view (through
        // ApiModelActions) and the subclass, so pagination starts over.
        if (latestConfig.isRefresh() && latestConfig.getCallApiType().isBindModel()) {
            lastLoadedNumber = 0;
            if(apiModelActions != null){
                apiModelActions.refreshRequested();
            }
            refreshRequested();
        }

        sendNewStatus(ApiModelStatus.LOADING);

        // A call still running is cancelled, so its late rows can't mix with this one.
        if(callDisposable != null){
            callDisposable.dispose();
        }
        callDisposable = callApiForFetchData(latestConfig)
                .subscribeOn(schedulerProvider.ioThread())
                .observeOn(schedulerProvider.ioThread())
                .doOnNext(new Consumer<ResponseModel>() {
                    @Override
                    public void accept(@NonNull ResponseModel responseModel) throws Exception {
                        passNewValue(responseModel);
                    }
                })
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        // EMPTY means no rows since the last reset, not in this call: a refresh
                        // returning nothing gives EMPTY, while a fetchMore returning nothing after
                        // 20 rows gives IDLE.
                        if(lastLoadedNumber == 0){
                            sendNewStatus(ApiModelStatus.EMPTY);
                        } else {
                            sendNewStatus(ApiModelStatus.IDLE);
                        }
                    }
                })
                .subscribe(new Consumer<ResponseModel>() {
                    @Override
                    public void accept(@NonNull ResponseModel responseModel) throws Exception {

                    }
                }, handleErrorAction1);

    }

    public void fetchMore() {
        if (isFetching()) {
            return;
        }
        // The next page reuses the current config: the type becomes FETCH_ALL and the start index
        // comes from the row count, e.g. 20 rows loaded gives start index 20.
        if (latestConfig != null) {
            latestConfig.setCallApiType(CallApiType.FETCH_ALL);
            latestConfig.setStartIndex(getCurrentStartIndex());
        } else {
            latestConfig = new CallApiConfig();
        }
        fetchData();
    }

    public int getPageSize() {
        return 10;
    }

    @VisibleForTesting
    public CallApiConfig getLatestConfig() {
        return latestConfig;
    }

    @VisibleForTesting
    public void setSchedulerProvider(SchedulerProvider schedulerProvider) {
        this.schedulerProvider = schedulerProvider;
    }

    @VisibleForTesting
    public int getLastLoadedNumber() {
        return lastLoadedNumber;
    }

    @VisibleForTesting
    public boolean isUpdateOnSubscribe() {
        return updateOnSubscribe;
    }

    public void setApiModelActions(ApiModelActions apiModelActions) {
        this.apiModelActions = apiModelActions;
    }

    /**
     * Later observe() calls get the new processor; subscribers of the old one receive no more
     * rows, and hasSubscribers and fetchData look only at the new one.
     */
    public void renewCurrentSubject() {
        currentProcessor = BehaviorProcessor.create();
    }

}
