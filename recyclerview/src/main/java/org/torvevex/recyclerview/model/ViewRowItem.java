/*
 * Content row item that wraps any model and uses the default view type unless another is given.
 * Construction rejects the section header view type, so content rows stay distinct from headers.
 */
package org.torvevex.recyclerview.model;

import java.io.Serializable;

import org.torvevex.recyclerview.provider.ViewProvider;

public class ViewRowItem<MODEL extends Model> extends RowItem<MODEL> implements Serializable {


    /**
     * This shadows RowItem's private viewType; getViewType() reads the superclass field, which
     * super already set.
     */
    private int viewType = ViewProvider.VIEWMODEL_DEFAULT_VIEW_TYPE;

    public ViewRowItem(MODEL model) {
        this(model, true, ViewProvider.VIEWMODEL_DEFAULT_VIEW_TYPE);
    }

    public ViewRowItem(MODEL model, boolean enabled) {
        this(model, enabled, ViewProvider.VIEWMODEL_DEFAULT_VIEW_TYPE);
    }

    public ViewRowItem(MODEL model, boolean enabled, int viewType) {
        super(model, enabled, viewType);
        if (viewType == ViewProvider.SECTION_HEADER_VIEW_TYPE)
            throw new IllegalArgumentException("viewType must not be -2. This value reserved for Header view");
        this.viewType = viewType;
    }

}
