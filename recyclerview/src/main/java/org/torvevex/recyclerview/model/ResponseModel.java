/*
 * Carries one api response: the rows, optional header and footer items, a refresh flag, an
 * optional error and the config of the call that produced it. The constructors replace a null row
 * list with an empty one, and those without a refresh argument set it to true.
 */
package org.torvevex.recyclerview.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ResponseModel implements Serializable {
    private ArrayList<RowItem> rowItems;
    private ViewRowItem headermodel;
    private ViewRowItem footermodel;
    private boolean refresh;
    private Throwable throwable;
    /**
     * The config of the call that gave this response; the api model sets it when the response
     * is passed on.
     */
    private CallApiConfig config;

    public ResponseModel(final ArrayList<RowItem> rowItems, final ViewRowItem headermodel, final ViewRowItem footermodel) {
        this(rowItems, headermodel, footermodel, true);
    }

    public ResponseModel(final ArrayList<RowItem> rowItems, final ViewRowItem headermodel, final ViewRowItem footermodel, final Throwable t) {
        this(rowItems, headermodel, footermodel, true, t);
    }

    public ResponseModel(final ArrayList<RowItem> rowItems, final ViewRowItem headermodel, final ViewRowItem footermodel, final boolean refresh) {
        this(rowItems, headermodel, footermodel, refresh, null);
    }

    public ResponseModel(final ArrayList<RowItem> rowItems, final ViewRowItem headermodel, final ViewRowItem footermodel, final boolean refresh, final Throwable t) {
        this.rowItems = rowItems == null ? new ArrayList<RowItem>() : rowItems;
        this.headermodel = headermodel;
        this.footermodel = footermodel;
        this.refresh = refresh;
        this.throwable = t;
    }

    /**
     * Leaves rowItems null; getRowItems then hands out a fresh empty list on each call, so rows
     * added to that list are not kept.
     */
    public ResponseModel() {

    }

    public ArrayList<RowItem> getRowItems() {
        return rowItems == null ? new ArrayList<RowItem>() : rowItems;
    }

    public ViewRowItem getHeadermodel() {
        return headermodel;
    }

    public ViewRowItem getFootermodel() {
        return footermodel;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public CallApiConfig getConfig() {
        return config;
    }

    public void setConfig(CallApiConfig config) {
        this.config = config;
    }

    /**
     * Copies the rows into a new array, the form TorvevexRecyclerView passes to its adapter.
     */
    public RowItem[] getArrayRowItems() {
        return getRowItems().toArray(new RowItem[0]);
    }
}
