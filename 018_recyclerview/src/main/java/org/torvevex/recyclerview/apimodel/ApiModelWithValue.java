/*
 * Adds keyed lists on top of ApiModelAbstract: one subject serves whichever ID is current, and a
 * map keeps the last response per ID. setCurrectID must run first, either directly or through
 * fetch(String). It pushes the cached response for that ID, or a new empty one, into the subject
 * so subscribers switch lists at once. Each loaded response is stored under the current ID, and
 * callApi receives that ID with the start index and page size.
 */
package org.torvevex.recyclerview.apimodel;

import android.content.Context;

import java.util.HashMap;

import org.torvevex.recyclerview.model.Model;
import org.torvevex.recyclerview.model.ResponseModel;
import org.torvevex.recyclerview.model.ViewModel;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public abstract class ApiModelWithValue<MODEL extends Model, VIEWMODEL extends ViewModel<MODEL>, HEADERMODEL extends Model, FOOTERMODEL extends Model> extends ApiModelAbstract<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> {
    private HashMap<String, ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> values = new HashMap<>();
    private String currentValue = null;
    private BehaviorSubject<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> currentSubject = BehaviorSubject.create();

    public ApiModelWithValue(Context context) {
        super(context);
    }

    public void setCurrectID(String newID) {
        if (newID != null && !newID.isEmpty()) {
            // Repeating the current ID does nothing, so subscribers are not sent the same response
            // again.
            if (currentValue != null && currentValue.equals(newID))
                return;

            currentValue = newID;
            if (!values.containsKey(newID)) {
                values.put(newID, new ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>());
            }
            currentSubject.onNext(values.get(newID));
        } else {
            throw new IllegalArgumentException("newID should not be null or empty!");
        }
    }

    @Override
    public void onNext(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> response) {
        super.onNext(response);
        // The map gets the response as passed, which may be null or empty, while super.onNext may
        // publish an empty substitute instead.
        values.put(currentValue, response);
    }

    public abstract Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> callApi(String eventId, int startIndex, int count);

    @Override
    Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> callApiForFetchData(int StartIndex) {
        return callApi(currentValue, StartIndex, getPageSize());
    }


    @Override
    BehaviorSubject<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> getCurrentBehaviorSubject() {
        return currentSubject;
    }

    public void fetch(String newID) {
        setCurrectID(newID);
        if (currentValue == null) {
            throw new IllegalStateException("currentValue should not be null!");
        }
        super.fetchData(true);
    }

    @Override
    public void fetch() {
        // fetch without an ID has no list to load, so setCurrectID or fetch(String) must have run
        // before it.
        if (currentValue == null) {
            throw new IllegalStateException("currentValue should not be null!");
        }
        super.fetchData(true);
    }

    public void wipeLocalData() {
        values = new HashMap<>();
    }

    public String getCurrentValue() {
        return currentValue;
    }


}
