/*
 * Keeps one BehaviorSubject of responses for a list that is not keyed by any ID, so each new
 * subscriber gets the latest response at once. Subclasses supply callApi. fetch reloads from start
 * index zero, and wipeLocalData swaps in a fresh subject, which observe in the base class does
 * once the old one has ended with an error.
 */
package org.torvevex.recyclerview.apimodel;

import android.content.Context;

import org.torvevex.recyclerview.model.Model;
import org.torvevex.recyclerview.model.ResponseModel;
import org.torvevex.recyclerview.model.ViewModel;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public abstract class ApiModel<MODEL extends Model, VIEWMODEL extends ViewModel<MODEL>, HEADERMODEL extends Model, FOOTERMODEL extends Model> extends ApiModelAbstract<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> {
    private BehaviorSubject<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> behaviorSubject = BehaviorSubject.create();

    public ApiModel(Context context) {
        super(context);
    }

    public abstract Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> callApi(int startIndex, int count);

    Observable<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> callApiForFetchData(int StartIndex) {
        return callApi(StartIndex, getPageSize());
    }


    BehaviorSubject<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>> getCurrentBehaviorSubject() {
        return behaviorSubject;
    }

    @Override
    public void fetch() {
        super.fetchData(true);
    }

    public void wipeLocalData() {
        behaviorSubject = BehaviorSubject.create();
    }


}
