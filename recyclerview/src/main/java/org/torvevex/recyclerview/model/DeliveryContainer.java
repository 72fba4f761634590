/*
 * Bundles a row item with a delivery type and an optional list position, all assigned in the
 * constructors and only read afterward through getters.
 */
package org.torvevex.recyclerview.model;

public class DeliveryContainer<MODEL extends Model> {
    private int position;
    private RowItem<MODEL> rowItem;
    private DeliveryType deliveryType;

    /**
     * Without a position, getPosition returns -1.
     */
    public DeliveryContainer(RowItem<MODEL> rowItem, DeliveryType deliveryType) {
        // Delegates to the full constructor, so all three fields are assigned in one place.
        this(-1, rowItem, deliveryType);
    }

    public DeliveryContainer(int position, RowItem<MODEL> rowItem, DeliveryType deliveryType) {
        this.position = position;
        this.rowItem = rowItem;
        this.deliveryType = deliveryType;
    }

    public int getPosition() {
        return position;
    }

    public RowItem<MODEL> getRowItem() {
        return rowItem;
    }

    public DeliveryType getDeliveryType() {
        return deliveryType;
    }
}
