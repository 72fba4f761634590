package org.torvevex.recyclerview.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * class which should be returned by backend for each api call.
 * 
 * @param <HEADERMODEL> The header<p>
 * For a list like this:<p>
 * [{<p>
 * page:2,<p>
 * page_size:20,<p>
 * results:[result1,result2,result3...]<p>
 * }]<p>
 * the constructor of the model should be like this:<p>
 * ResponseModel(results,headermodel,null)<p>
 * and header should be like this:<p>
 * HeaderModel(page,page_size)
 */
public class ResponseModel<MODEL extends Model, HEADERMODEL extends Model, FOOTERMODEL extends Model> implements
        Serializable {
    private ArrayList<MODEL> models;
    private HEADERMODEL headermodel;
    private FOOTERMODEL footermodel;
    private int currentSize;

    public ResponseModel(ArrayList<MODEL> models, HEADERMODEL headermodel, FOOTERMODEL footermodel) {
        // currentSize defaults to 0, which resets lastLoadedNumber when the response is published.
        this(models,headermodel,footermodel,0);
    }
    /**
     * @param currentSize The current size of adapter. This is used to calculate the new lastLoadedNumber
     */
    public ResponseModel(ArrayList<MODEL> models, HEADERMODEL headermodel, FOOTERMODEL footermodel, int currentSize) {
        // A null list becomes an empty list, so getModels never returns null for this constructor.
        this.models = models==null?new ArrayList<MODEL>():models;
        this.headermodel = headermodel;
        this.footermodel = footermodel;
        this.currentSize = currentSize;
    }

    /**
     * models stays null here. getModels then returns a new empty list on each call, so items added
     * to that list are not kept.
     */
    public ResponseModel() {

    }

    public ArrayList<MODEL> getModels() {
        return models==null?new ArrayList<MODEL>():models;
    }

    public HEADERMODEL getHeadermodel() {
        return headermodel;
    }

    public FOOTERMODEL getFootermodel() {
        return footermodel;
    }

    public int getCurrentSize() {
        return currentSize;
    }
}
