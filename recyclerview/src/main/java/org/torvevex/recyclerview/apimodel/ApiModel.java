/*
 * Adapts ApiModelAbstract to an API call that needs only the config and a page size, and lets
 * callers push responses in through onNext.
 */
package org.torvevex.recyclerview.apimodel;

import android.support.annotation.NonNull;

import io.reactivex.Flowable;

import org.torvevex.recyclerview.model.CallApiConfig;
import org.torvevex.recyclerview.model.ResponseModel;

public abstract class ApiModel extends ApiModelAbstract {

    public abstract Flowable<ResponseModel> callApi(CallApiConfig callApiConfig, int pageSize);

    @Override
    @NonNull
    protected Flowable<ResponseModel> callApiForFetchData(CallApiConfig callApiConfig) {
        // The page size is read from the base class on each fetch.
        return callApi(callApiConfig, getPageSize());
    }

    public void onNext(ResponseModel responseModel) {
        super.passNewValue(responseModel);
    }

}
