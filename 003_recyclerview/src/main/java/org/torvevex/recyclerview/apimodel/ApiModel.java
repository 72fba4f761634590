package org.torvevex.recyclerview.apimodel;

import android.content.Context;

import org.torvevex.recyclerview.model.Model;
import org.torvevex.recyclerview.model.ResponseModel;
import org.torvevex.recyclerview.model.ViewModel;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * Model class that need to be overriden to fetch data.
 *
 */
public abstract class ApiModel<MODEL extends Model, VIEWMODEL extends ViewModel<MODEL>, HEADERMODEL extends Model, FOOTERMODEL extends Model> extends ApiModelAbstract<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> {
    /**
     * Holds the latest response and replays it to each new subscriber of observe().
     */
    private BehaviorSubject<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> behaviorSubject=BehaviorSubject.create();
    /**
     * {@inheritDoc}
     * @param context Context for initializing
     */
    public ApiModel(Context context) {
        super(context);
    }


    /**
     * force the API model to fetch
     */
    @Override
    public void fetch() {
        // Passing true restarts paging at start index 0 before fetching.
        super.fetchData(true);
    }
    /**
     * Call api model to fetch the data, use RXJava Observable built in functions to implement api the request.
     * Example: Retrofit RXJava net api call
     * @param startIndex the start index to fetch
     * @param pageSize the size of the page
     * @return the API Call response.
     */
    public abstract Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> callApi(int startIndex, int pageSize);

    @Override
    Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> callApiForFetchData(int startIndex) {
        // The page size comes from getPageSize(), which is 10 unless overridden.
        return this.callApi(startIndex,getPageSize());
    }

    @Override
    BehaviorSubject<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> getCurrentBehaviorSubject() {
        return behaviorSubject;
    }

    @Override
    public void wipeLocalData() {
        // Observers subscribed before this keep listening to the old subject, so they must call
        // observe() again to receive later values.
        behaviorSubject=BehaviorSubject.create();
    }

    /**
     * Pass New data from your custom api calls!
     * @param models new data to update view
     */
    public void onNext(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> models){
        // Routed through passNewValue so status and the next start index update just as they do
        // for fetched data.
        super.passNewValue(models);
    }

}
