package org.torvevex.recyclerview.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Model class  that holds data that will be bind to view to change them.
 */
public class ResponseModel<MODEL extends Model, HEADERMODEL extends Model, FOOTERMODEL extends Model> implements Serializable {
    private ArrayList<MODEL> models;
    private HEADERMODEL headermodel;
    private FOOTERMODEL footermodel;
    private int currentSize;
    private Throwable throwable;

    /**
     * Creating the ResponseModel and initialize it with models, headerModel and footerModel
     * @param models that going to bind as list[]
     * @param headermodel that going to bind as header model
     * @param footermodel that going to bind as footer model
     */
    public ResponseModel(ArrayList<MODEL> models, HEADERMODEL headermodel, FOOTERMODEL footermodel) {
        // currentSize is 0 here, so after this response the next fetchMore starts at one page (10
        // by default).
        this(models,headermodel,footermodel,0,null);

    }

    public ResponseModel(ArrayList<MODEL> models, HEADERMODEL headermodel, FOOTERMODEL footermodel,Throwable throwable) {
        this(models,headermodel,footermodel,0,throwable);
    }

    public ResponseModel(ArrayList<MODEL> models, HEADERMODEL headermodel, FOOTERMODEL footermodel,int currentSize) {
        this(models,headermodel,footermodel,currentSize,null);
    }

    public ResponseModel(ArrayList<MODEL> models, HEADERMODEL headermodel, FOOTERMODEL footermodel,int currentSize,Throwable throwable) {
        // A null list is replaced with an empty one, so models is never null through this
        // constructor.
        this.models = models==null?new ArrayList<MODEL>():models;
        this.headermodel = headermodel;
        this.footermodel = footermodel;
        this.currentSize=currentSize;
        this.throwable=throwable;
    }

    /**
     * constructor function for creating ResponseModel
     */
    public ResponseModel() {
    }

    /**
     * @return the list array o model data
     */
    public ArrayList<MODEL> getModels() {
        // The no-arg constructor leaves models null. In that case a new empty list is returned on
        // each call, and additions to it are not kept.
        return models==null?new ArrayList<MODEL>():models;
    }
    /**
     * @return the headerModel
     */
    public HEADERMODEL getHeadermodel() {
        return headermodel;
    }
    /**
     * @return the footerModel
     */
    public FOOTERMODEL getFootermodel() {
        return footermodel;
    }
    /**
     * @return the current size of all data.
     * A simple integer to keep in tracks large data
     */
    public int getCurrentSize() {
        // Set by the creator, not derived from the models list. ApiModelAbstract uses it as the
        // next start index.
        return currentSize;
    }
}
