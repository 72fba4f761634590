/*
 * Holds one list result: the item models, an optional header and footer model, a refresh flag and
 * a throwable. The three shorter overloads delegate to the five-argument constructor, which
 * defaults refresh to false and the throwable to null.
 */
package org.torvevex.recyclerview.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ResponseModel<MODEL extends  Model, HEADERMODEL extends Model , FOOTERMODEL extends Model> implements Serializable {

    private ArrayList<MODEL> models;

    private HEADERMODEL headermodel;

    private FOOTERMODEL footermodel;

    private boolean refresh;

    private Throwable throwable;


    public ResponseModel(ArrayList<MODEL> models,HEADERMODEL header,FOOTERMODEL footer){
        this(models,header,footer,false,null);
    }

    public ResponseModel(ArrayList<MODEL> models,HEADERMODEL header,FOOTERMODEL footer,Throwable throwable){
        this(models,header,footer,false,throwable);
    }


    public ResponseModel(ArrayList<MODEL> models,HEADERMODEL header,FOOTERMODEL footer,boolean refresh){
        this(models,header,footer,refresh ,null);
    }


    public ResponseModel(ArrayList<MODEL> models,HEADERMODEL header,FOOTERMODEL footer,boolean refresh,Throwable throwable){
        // A null list is swapped for an empty one, so getModels then returns this same stored
        // list.
        this.models=models == null ? new ArrayList<>() : models;
        headermodel=header;
        footermodel=footer;
        this.refresh=refresh;
        this.throwable=throwable;
    }

    /**
     * Leaves models null, unlike the other constructors.
     */
    public ResponseModel(){

    }

    public ArrayList<MODEL> getModels() {
        // When models is null, each call builds a new empty list, so additions to it are not kept.
        return models == null ? new ArrayList<MODEL>() : models;
    }

    public HEADERMODEL getHeadermodel() {
        return headermodel;
    }

    public FOOTERMODEL getFootermodel() {
        return footermodel;
    }

    public boolean isRefresh() {
        return refresh;
    }
}
