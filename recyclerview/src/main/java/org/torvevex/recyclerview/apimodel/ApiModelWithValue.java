/*
 * Ties every fetch to a current string ID. Fetching throws IllegalStateException until an ID is
 * set, and each API call receives the ID held when it starts. Responses for any other ID are
 * dropped, both in onNext and in the stream returned to the base class. Setting the same ID again
 * is a no-op, and a null or empty ID is rejected.
 */
package org.torvevex.recyclerview.apimodel;

import android.support.annotation.NonNull;

import io.reactivex.Flowable;
import io.reactivex.functions.Predicate;

import org.torvevex.recyclerview.model.CallApiConfig;
import org.torvevex.recyclerview.model.ResponseModel;

/**
 * Solution to handle behaviourSubject that depends on CurrentID.
 */
public abstract class ApiModelWithValue extends ApiModelAbstract {
    private String currentValue = null;

    public void setCurrectID(String newID) {
        // Null or empty input is rejected before any comparison, so once currentValue is set it
        // never becomes null again.
        if (newID == null || newID.isEmpty()) {
            throw new IllegalArgumentException("newID should not be null or empty!");
        } else if(currentValue != null && currentValue.equals(newID)){
            return;
        }
        this.currentValue = newID;
    }

    public void fetch(String newID) {
        setCurrectID(newID);
        if (currentValue == null) {
            throw new IllegalStateException("currentValue should not be null!");
        }
        super.fetch(new CallApiConfig());
    }

    @Override
    public void fetch(CallApiConfig callApiConfig) {
        if (currentValue == null) {
            throw new IllegalStateException("currentValue should not be null!");
        }
        super.fetch(callApiConfig);
    }

    public void fetch(){
        if (currentValue == null) {
            throw new IllegalStateException("currentValue should not be null!");
        }
        super.fetch();
    }

    public void onNext(String pastID, ResponseModel responseModel) {
        // Responses tagged with an ID other than the current one, or arriving before any ID is
        // set, are ignored.
        if(currentValue == null || !currentValue.equals(pastID)){
            return;
        }
        super.passNewValue(responseModel);
    }

    public String getCurrentValue() {
        return currentValue;
    }

    public abstract Flowable<ResponseModel> callApi(String currectID, CallApiConfig callApiConfig, int pageSize);

    @Override
    @NonNull
    protected Flowable<ResponseModel> callApiForFetchData(CallApiConfig callApiConfig) {
        // As in onNext, pages that come after the ID changed are dropped.
        final String callID = currentValue;
        return callApi(callID, callApiConfig, getPageSize()).filter(new Predicate<ResponseModel>() {
            @Override
            public boolean test(@io.reactivex.annotations.NonNull ResponseModel responseModel) {
                return callID.equals(currentValue);
            }
        });
    }

}
