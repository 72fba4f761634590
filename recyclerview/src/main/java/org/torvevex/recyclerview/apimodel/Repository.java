/*
 * Keeps an ordered in-memory list of row items for a list view and reports each change as a
 * DeliveryContainer of position, item and DeliveryType through one PublishProcessor. Batches from
 * an API call enter through addNewModels, which on refresh empties the list and signals CLEAR_ALL
 * before merging. Merging matches items by equals, updating matches in place and appending the
 * rest. Single inserts, removals and updates by position publish their own events. Subscribers of
 * observe first receive the current list as ADDED events, then the live stream.
 */
package org.torvevex.recyclerview.apimodel;

import android.support.annotation.NonNull;
import android.util.Log;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;
import io.reactivex.processors.PublishProcessor;

import java.util.ArrayList;

import org.torvevex.recyclerview.model.CallApiConfig;
import org.torvevex.recyclerview.model.DeliveryContainer;
import org.torvevex.recyclerview.model.DeliveryType;
import org.torvevex.recyclerview.model.Model;
import org.torvevex.recyclerview.model.RowItem;
import org.torvevex.recyclerview.model.ViewRowItem;

public class Repository<MODEL extends Model> {
    /**
     * Order here is the position reported in every event; getModels hands out this same list, so
     * changes made through it publish nothing.
     */
    private ArrayList<RowItem<MODEL>> models = new ArrayList<>();
    /**
     * Hot source: a subscriber only sees events published after it subscribes, which is why
     * observe replays the list first.
     */
    private PublishProcessor<DeliveryContainer<MODEL>> publishProcessor = PublishProcessor.create();

    public RowItem<MODEL> getByPosition(int position) {
        return models.get(position);
    }

    public void clear() {
        models.clear();
    }

    public int size() {
        return models.size();
    }

    public void addNewModels(CallApiConfig callApiConfig, @NonNull RowItem<MODEL>[] rowItems) {
        // Call types that don't bind models leave the list and subscribers untouched.
        if (!callApiConfig.getCallApiType().isBindModel()) return;
        if (callApiConfig.isRefresh()) {
            clear();
            // Position -1 and a null item mark a whole-list reset; the null item is what lets this
            // event pass the ViewRowItem filter.
            onNextObserver(-1, null, DeliveryType.CLEAR_ALL);
        }
        addNewModelToHash(rowItems);
        Log.i("RecyclerAdapter", "addModels refresh:" + callApiConfig.isRefresh() + " rowItems_length:" + rowItems.length + " adapter_size:" + models.size());
    }


    public void addNewModelToPosition(@NonNull RowItem<MODEL> rowItem, int insertPosition) {
        // Throws IndexOutOfBoundsException unless insertPosition is between 0 and size; later
        // items shift down by one.
        models.add(insertPosition, rowItem);
        onNextObserver(insertPosition, rowItem, DeliveryType.ADDED);
        Log.i("RecyclerAdapter", "addModels adapter_size:" + models.size());
    }


    // Only view row items (or a clear-all signal with no item) are published to observers
    private void onNextObserver(int position, RowItem<MODEL> model, DeliveryType deliveryType) {
        if (model == null || model instanceof ViewRowItem) {
            publishProcessor.onNext(new DeliveryContainer<>(position, model, deliveryType));
        }
    }

    public ArrayList<RowItem<MODEL>> getModels() {
        return models;
    }

    public int getModelPositionByRowItem(RowItem<MODEL> rowItem) {
        return models.indexOf(rowItem);
    }

    public String getModelKeyByPosition(int position) {
        // Reads the primary key of the item's model; an out-of-range position throws.
        return getRowItemUniqueKey(models.get(position));
    }

    public RowItem<MODEL> getModelByPosition(int position) {
        return models.get(position);
    }

    public void removeModelByPosition(int position) {
        Log.i("RecyclerAdapter", "removeModelByPosition position:" + position);
        // An out-of-range position throws here before any event; trimToSize only shrinks the
        // backing array's capacity.
        RowItem<MODEL> removeRowItem = models.remove(position);
        models.trimToSize();
        if (removeRowItem != null)
            onNextObserver(position, removeRowItem, DeliveryType.REMOVED);
    }

    public void updateModelByPosition(int position, RowItem<MODEL> rowItem) {
        Log.i("RecyclerAdapter", "updateModelByPosition position:" + position);
        // The stored item absorbs the new data through update, and that stored instance, not the
        // argument, is published, so list identity is kept.
        models.get(position).update(rowItem);
        onNextObserver(position, models.get(position), DeliveryType.UPDATED);
    }

    /**
     * Updates row items already present and appends the new ones.
     *
     * @param rowItems model array list
     */
    @SafeVarargs
    private final void addNewModelToHash(@NonNull RowItem<MODEL>... rowItems) {
        if (rowItems.length == 0) {
            return;
        }
        int startIndex = models.size();
        int added = 0;
        for (int i = 0; i < rowItems.length; i++) {
            // Matching relies on RowItem.equals; e.g. with 3 items and a batch [x, y] where x
            // equals the item at 1, x updates position 1 and y is appended at 3, giving added = 1.
            int position = models.indexOf(rowItems[i]);
            if (position >= 0) {
                updateModelByPosition(position, rowItems[i]);
            } else if (models.add(rowItems[i])) {
                onNextObserver(models.size() - 1, rowItems[i], DeliveryType.ADDED);
                added += 1;
            }
        }
        Log.i("RecyclerAdapter", "addNewModelToHash startIndex:" + startIndex + " addedCount:" + added);
    }

    private String getRowItemUniqueKey(RowItem<MODEL> rowItem) {
        return rowItem.getModel().getPrimaryKey();
    }


    // Replays the current models as ADDED events, then follows live changes
    public Flowable<DeliveryContainer<MODEL>> observe() {
        return Flowable.concat(
                Flowable.fromIterable(getModels())
                        .map(new Function<RowItem<MODEL>, DeliveryContainer<MODEL>>() {
                            @Override
                            public DeliveryContainer<MODEL> apply(@io.reactivex.annotations.NonNull RowItem<MODEL> rowItem) throws Exception {
                                // Positions come from indexOf, so an item equal to an earlier one
                                // reports that earlier index.
                                return new DeliveryContainer<>(models.indexOf(rowItem), rowItem, DeliveryType.ADDED);
                            }
                        })
                , publishProcessor)
                .onBackpressureBuffer();
    }
}
