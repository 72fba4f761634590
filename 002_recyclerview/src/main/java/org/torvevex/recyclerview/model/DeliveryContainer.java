package org.torvevex.recyclerview.model;

import java.io.Serializable;

/**
 * Pairs a row with the kind of change. For CLEAR_ALL the row is null.
 */
public class DeliveryContainer<MODEL extends Model & Serializable> {
    private RowItem<MODEL> rowItem;
    private DeliveryType deliveryType;

    public DeliveryContainer(RowItem<MODEL> rowItem, DeliveryType deliveryType) {
        this.rowItem = rowItem;
        this.deliveryType = deliveryType;
    }

    public RowItem<MODEL> getRowItem() {
        return rowItem;
    }

    public DeliveryType getDeliveryType() {
        return deliveryType;
    }
}
