/*
 * Carries one row update through the controller's publish stream: the changed row item, the sender
 * adapter key, an optional target adapter key, and an added flag with a position for
 * re-insertions. A null target reaches every observer, because observe() passes events whose
 * target is null.
 */
package org.torvevex.recyclerview.model;

import android.support.annotation.NonNull;

public class InternalDeliveryContainer {

    @NonNull
    private RowItem rowItem;
    private String targetAdapter;
    @NonNull
    private String senderAdapter;

    private boolean isAdded;
    private int position;

    public InternalDeliveryContainer(@NonNull RowItem rowItem, @NonNull String senderAdapter, String targetAdapter) {
        this(rowItem, senderAdapter, targetAdapter, false, 0);
    }

    public InternalDeliveryContainer(@NonNull RowItem rowItem, @NonNull String senderAdapter, String targetAdapter, boolean isAdded, int position) {
        this.rowItem = rowItem;
        this.senderAdapter = senderAdapter;
        this.targetAdapter = targetAdapter;
        this.isAdded = isAdded;
        this.position = position;
    }

    /**
     * Delegates with a null target, isAdded false and position 0, the values that plain update and
     * removal events carry.
     */
    public InternalDeliveryContainer(@NonNull RowItem rowItem, @NonNull String senderAdapter) {
        this(rowItem, senderAdapter, null, false, 0);
    }

    @NonNull
    public RowItem getRowItem() {
        return rowItem;
    }

    public String getTargetAdapter() {
        return targetAdapter;
    }

    @NonNull
    public String getSenderAdapter() {
        return senderAdapter;
    }

    public boolean isAdded() {
        return isAdded;
    }

    public int getPosition() {
        return position;
    }
}
