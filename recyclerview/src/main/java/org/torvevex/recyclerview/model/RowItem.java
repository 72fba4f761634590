package org.torvevex.recyclerview.model;

import java.io.Serializable;

import org.torvevex.recyclerview.controller.MainController;

public abstract class RowItem<MODEL extends Model> implements Serializable {

    public MODEL model;
    private int viewType;
    private boolean isEnabled = true;
    private boolean isLoading;
    private boolean isRemoved;

    /**
     * Stays null until setCurrentAdapter runs. A null key makes notifyUpdate() send a null target,
     * which MainController delivers to every adapter.
     */
    private String currentAdapter;

    public RowItem(MODEL model, boolean isEnabled, int viewType) {
        this.model = model;
        setEnabled(isEnabled);
        this.viewType = viewType;
    }

    protected RowItem() {

    }

    public MODEL getModel() {
        return model;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    void setModel(MODEL model) {
        this.model = model;
    }

    /**
     * Get if this rowItem is enabled
     *
     * @return if rowItem is enabled
     */
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Set if this rowItem is enabled
     * <p>
     * This method does not initialize a forced refresh on the list
     *
     * @param enabled set if this view is enabled
     */
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    /**
     * Get if this rowItem is loading
     *
     * @return if rowItem is loading
     */
    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Set if this rowItem is loading
     * <p>
     * This method does not initialize a forced refresh on the list
     *
     * @param loading set if this view is loading
     */
    public void setLoading(boolean loading) {
        isLoading = loading;
    }


    /**
     * Check if this rowItem marked as removed
     *
     * @return if this rowItem marked as removed
     */
    public boolean isRemoved() {
        return isRemoved;
    }


    /**
     * Set the unique key of the adapter this rowItem currently belongs to.
     * It is used as sender and target key for update notifications.
     *
     * @param currentAdapter adapter unique key
     * @return this rowItem
     */
    public RowItem<MODEL> setCurrentAdapter(String currentAdapter) {
        this.currentAdapter = currentAdapter;
        return this;
    }

    /**
     * this method will update the current model, enabled, loading and removed state with the provided row data.
     *
     * @param viewmodel the row item that holds modified data
     */
    public void update(RowItem<MODEL> viewmodel) {
        // Copies model and state flags only. viewType and currentAdapter stay as they are.
        this.model = viewmodel.model;
        this.isEnabled = viewmodel.isEnabled;
        this.isLoading = viewmodel.isLoading;
        this.isRemoved = viewmodel.isRemoved;
    }

    /**
     * Send an update request targeted at the current adapter.
     * To notify every registered adapter use <code>notifyUpdateEverywhere()</code>
     */
    public void notifyUpdate() {
        // Sender and target are both the current adapter.
        MainController.getInstance().passRowItemForUpdateNotify(this, currentAdapter, currentAdapter);
    }

    /**
     * Fire an update request on every possible adapter
     */
    public void notifyUpdateEverywhere() {
        MainController.getInstance().passRowItemForUpdateNotify(this, currentAdapter);
    }

    /**
     * Mark this row as removed and notify the current adapter.
     */
    public void removeRowAndNotifyUpdate() {
        // The flag is set before emitting so observers see the removed state.
        this.isRemoved = true;
        MainController.getInstance().passRowItemForUpdateNotify(this, currentAdapter, currentAdapter);
    }

    public void returnRemovedItemToPosition(int position) {
        // Does nothing unless the row was marked removed, so a repeated call sends no second
        // insert.
        if (!isRemoved) return;
        this.isRemoved = false;
        // isAdded true plus position asks the current adapter to reinsert the row at that index.
        MainController.getInstance().passRowItemForUpdateNotify(this, currentAdapter, currentAdapter, true, position);
    }

    /**
     * Mark this row as removed and notify every registered adapter.
     */
    public void removeRowAndNotifyUpdateEverywhere() {
        this.isRemoved = true;
        MainController.getInstance().passRowItemForUpdateNotify(this, currentAdapter);
    }


    /**
     * Update current model with new Model to replace
     *
     * @param rowItem new model
     */
    public void updateModelAndNotify(RowItem<MODEL> rowItem) {
        updateModel(rowItem, true);
    }

    /**
     * Update current model with new Model to replace
     *
     * @param rowItem     new model
     * @param notifyModel notify model in this adapter
     */
    public void updateModel(RowItem<MODEL> rowItem, boolean notifyModel) {
        // Copies the same fields as update(). viewType and currentAdapter are kept.
        setEnabled(rowItem.isEnabled());

        setLoading(rowItem.isLoading());


        this.isRemoved = rowItem.isRemoved();
        setModel(rowItem.getModel());

        if (notifyModel)
            notifyUpdate();
    }

    /**
     * if an row item is same as other row item, compared by the primary key of their models.
     * This affect in updating adapter list.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RowItem) {
            RowItem _rowItem = (RowItem) obj;
            // The argument's model and its primary key must be non-null or this throws. Any two
            // RowItem subclasses with equal keys compare equal.
            return _rowItem.getModel().getPrimaryKey().equals(this.getModel().getPrimaryKey());
        } else return false;

    }
}
