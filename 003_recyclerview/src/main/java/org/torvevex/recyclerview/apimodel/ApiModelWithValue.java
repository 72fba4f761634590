package org.torvevex.recyclerview.apimodel;

import android.content.Context;

import java.util.HashMap;

import org.torvevex.recyclerview.model.Model;
import org.torvevex.recyclerview.model.ResponseModel;
import org.torvevex.recyclerview.model.ViewModel;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;

/**
 * Model class to change value of API model. It has a HashMap for ResponseModels with key String
 *
 */
public abstract class ApiModelWithValue<MODEL extends Model, VIEWMODEL extends ViewModel<MODEL>, HEADERMODEL extends Model, FOOTERMODEL extends Model> extends ApiModelAbstract<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL>{
    /**
     * One cached response per key. All keys share currentSubject.
     */
    private HashMap<String, ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> values = new HashMap<>();
    private String currentValue = null;
    private BehaviorSubject<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> currentSubject = BehaviorSubject.create();

    /**
     * @param context Context for model
     */
    public ApiModelWithValue(Context context) {
        super(context);
    }
    /**
     * setting new key for model
     * @param newID id to update the view with
     */
    public void setCurrectID(String newID) {
        if (newID == null || newID.isEmpty())
            throw new IllegalArgumentException("newID should not be null or empty!");
        // Setting the same key again emits nothing and does not reset paging.
        if (currentValue != null && currentValue.equals(newID))
            return;
        currentValue = newID;
        // A new key, or one whose cached response is null, starts with an empty response whose
        // getModels() returns an empty list.
        if(values.get(newID) == null)
            values.put(newID,new ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>());
        // The cached value is emitted straight to the subject, bypassing passNewValue, so status
        // and the next start index stay unchanged.
        currentSubject.onNext(values.get(newID));
    }
    /**
     * Past the new value of ResponseModel to adapters
     * @param newVals Model data to update view
     */
    @Override
    void passNewValue(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> newVals) {
        super.passNewValue(newVals);
        // Stores the raw value, even null or empty, under the current key; callApiForFetchData
        // holds back responses for a key that is no longer current.
        values.put(currentValue, newVals);
    }
    /**
     * Pass New data from your custom api calls!
     * @param newID id of new value
     * @param newVals new data to update view
     */
    public void onNext(String newID,ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> newVals){
        // Only the current key's data is emitted. The cache is updated for every key.
        if(currentValue!=null&&currentValue.equals(newID))
            super.passNewValue(newVals);
        values.put(newID,newVals);
    }
    /**
     * Force the ApiModel to fetch data from api calls
     * @param newID id for model to fetch data
     */
    public void fetch(String newID){
        setCurrectID(newID);
        if (currentValue == null)
            throw new IllegalStateException("currentValue should not be null!");
        // A fetch for a key always starts paging at index 0.
        super.fetchData(true);
    }
    /**
     *Force the ApiModel to fetch data from api calls with new key or old key!
     */
    @Override
    public void fetch() {
        if (currentValue == null)
            throw new IllegalStateException("currentValue should not be null!");
        super.fetchData(true);
    }

    @Override
    public void wipeLocalData() {
        // Clears only the cache. The current key and the subject's last value stay.
        values= new HashMap<>();
    }

    /**
     * @return current key for data! A key like id, category ID, etc
     */
    public String getCurrentValue() {
        return currentValue;
    }
    /**
     * call api to fetch more data
     * @param mID id of data to fetch more
     * @param startIndex index of fetching data like size of array
     * @param pageSize page size of data model
     */
    public abstract Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> callApi(String mID,int startIndex, int pageSize);
    /**
     * call api to fetch more date without inserting id to model
     * @param startIndex index of fetching data like size of array
     */
    @Override
    Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> callApiForFetchData(int startIndex) {
        // currentValue is read when the call is built, inside the io flatMap. A response that
        // arrives after the key changed is cached under its own key and not emitted.
        final String callValue = currentValue;
        return this.callApi(callValue,startIndex,getPageSize()).filter(new Func1<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>, Boolean>() {
            @Override
            public Boolean call(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> response) {
                if (callValue.equals(currentValue))
                    return true;
                values.put(callValue, response);
                return false;
            }
        });
    }
    /**
     * @return Subject of current model
     */
    @Override
    BehaviorSubject<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> getCurrentBehaviorSubject() {
        return currentSubject;
    }
}
