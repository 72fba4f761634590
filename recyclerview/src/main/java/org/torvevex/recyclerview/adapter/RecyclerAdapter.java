/*
 * Keeps an ordered list of row items for a RecyclerView, creates each row's view through a
 * ViewProvider and binds the item at a position into it. Each change to the list goes through a
 * method that edits the list and sends the matching RecyclerView notify call. For view row items,
 * or a full clear, it also publishes a DeliveryContainer on a processor. observe() replays the
 * current rows as ADDED events and then follows with those live changes, so a subscriber can
 * mirror the list.
 */
package org.torvevex.recyclerview.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;
import io.reactivex.processors.PublishProcessor;

import java.util.ArrayList;

import org.torvevex.recyclerview.model.CallApiConfig;
import org.torvevex.recyclerview.model.DeliveryContainer;
import org.torvevex.recyclerview.model.DeliveryType;
import org.torvevex.recyclerview.model.Model;
import org.torvevex.recyclerview.model.RowItem;
import org.torvevex.recyclerview.model.ViewModel;
import org.torvevex.recyclerview.model.ViewRowItem;
import org.torvevex.recyclerview.provider.ViewProvider;

public class RecyclerAdapter<MODEL extends Model> extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder<MODEL>> {

    private ViewProvider<MODEL> mViewProvider;

    private Context mContext;

    /**
     * Hot source of change events: a subscriber gets only the events emitted after it subscribes,
     * which is why observe() puts a replay of the current list in front of it.
     */
    private PublishProcessor<DeliveryContainer<MODEL>> publishProcessor = PublishProcessor.create();

    /**
     * The index in this list is the adapter position used by every notify call below, so it should
     * be changed only through these methods to stay in step with the RecyclerView.
     */
    private ArrayList<RowItem<MODEL>> models = new ArrayList<>();

    public RecyclerAdapter(Context mContext, ViewProvider<MODEL> viewProvider) {
        this.mContext = mContext;
        this.mViewProvider = viewProvider;
    }


    @Override
    public int getItemViewType(int position) {

        // The row item picks the view type, and onCreateViewHolder passes that type on to the
        // provider.
        return models.get(position).getViewType();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i("RecyclerAdapter", "onCreateViewHolder called viewType:" + viewType);
        // -2 marks a section header row
        if(viewType == ViewProvider.SECTION_HEADER_VIEW_TYPE) {
            // Header rows get their view from a separate provider method; any other type is passed
            // to getView unchanged.
            return new ViewHolder(mViewProvider.getSectionHeaderView(mContext));
        }
        return new ViewHolder(mViewProvider.getView(mContext, viewType));

    }

    @Override
    public void onBindViewHolder(ViewHolder<MODEL> holder, int position) {

        // Binds the result of setCurrentAdapter, called with the provider's adapter key on the row
        // at this position.
        holder.bind(getModelByPosition(position).setCurrentAdapter(mViewProvider.getAdapterUniqueKey()));

    }

    public void addNewModels(CallApiConfig callApiConfig, @NonNull RowItem<MODEL>[] rowItems) {
        // Responses whose call type does not bind models leave the list untouched, even on
        // refresh.
        if (!callApiConfig.getCallApiType().isBindModel()) {
            return;
        }
        // A refresh empties the list, tells the RecyclerView and emits CLEAR_ALL with a null item
        // before the new rows are merged, so subscribers reset first.
        if (callApiConfig.isRefresh()) {
            this.models.clear();
            this.notifyDataSetChanged();
            this.onNextObserver(null, DeliveryType.CLEAR_ALL);
        }
        addNewModelToHash(rowItems);

        Log.i("RecyclerAdapter", "addModels refresh:" + callApiConfig.isRefresh() + " rowItems_length:" + rowItems.length + " adapter_size:" + models.size());

    }

    public void addNewModelToPosition(@NonNull RowItem<MODEL> rowitem, int position) {
        // ArrayList.add throws IndexOutOfBoundsException unless 0 <= position <= size; position ==
        // size appends.
        models.add(position, rowitem);
        onNextObserver(rowitem, DeliveryType.ADDED);

        this.notifyItemInserted(position);

        Log.i("RecyclerAdapter", "addModels adapter_size:" + models.size());


    }

    private void onNextObserver(RowItem<MODEL> rowitem, DeliveryType deleveryType) {
        // Only ViewRowItem instances are published; a null item is let through so that CLEAR_ALL
        // can carry no row.
        if (rowitem != null && !(rowitem instanceof ViewRowItem)) {
            return;
        }
        publishProcessor.onNext(new DeliveryContainer<MODEL>(rowitem, deleveryType));
    }

    public ArrayList<RowItem<MODEL>> getModels() {
        return models;
    }

    public int getModelPositionByRowItem(RowItem<MODEL> rowItem) {
        return models.indexOf(rowItem);
    }

    public String getModelKeyByPosition(int position) {
        return getRowItemUniqueKey(models.get(position));
    }

    public RowItem<MODEL> getModelByPosition(int position) {
        return models.get(position);
    }

    public void removeModelByPosition(int position) {
        Log.i("RecyclerAdapter", "removeModelByPosition position:" + position);
        // ArrayList.remove throws on an out-of-range position; the REMOVED event carries the
        // removed item and is sent after the RecyclerView is notified.
        RowItem<MODEL> removedRowItem = models.remove(position);
        models.trimToSize();
        this.notifyItemRemoved(position);
        if (removedRowItem != null) {
            onNextObserver(removedRowItem, DeliveryType.REMOVED);
        }

    }

    public void updateModelByPosition(int position, RowItem<MODEL> rowItem) {
        Log.i("RecyclerAdapter", "updateModelByPosition position:" + position);
        // Merges the new data into the existing row object instead of replacing it, so the list
        // keeps the same instance and the UPDATED event carries the merged row.
        models.get(position).update(rowItem);
        this.notifyItemChanged(position);
        onNextObserver(models.get(position), DeliveryType.UPDATED);
    }

    @SafeVarargs
    private final void addNewModelToHash(@NonNull RowItem<MODEL>... rowItems) {
        // Empty input is a no-op, so no insert notification is sent.
        if (rowItems.length == 0) {
            return;
        }
        // New rows are only appended, so they form one block starting at the old size.
        int startIndex = models.size();
        int added = 0;

        for (int i = 0; i < rowItems.length; i++) {
            // Matching uses RowItem's equals. A match is updated in place, so an item that is
            // already present, or repeated within this array, never adds a second row.
            int indexOfItem = models.indexOf(rowItems[i]);
            if (indexOfItem >= 0) {
                this.updateModelByPosition(indexOfItem, rowItems[i]);
            } else {
                this.models.add(rowItems[i]);
                this.onNextObserver(rowItems[i], DeliveryType.ADDED);
                added++;
            }
        }
        Log.i("RecyclerAdapter", "addNewModelToHash startIndex:" + startIndex + " addedCount:" + added);

        // Example: with 5 rows and an input of 3 where one already exists, that one is updated and
        // two are appended, then notifyItemRangeInserted(5, 2) follows.
        if (added > 0) {
            this.notifyItemRangeInserted(startIndex, added);
        }

    }

    private String getRowItemUniqueKey(RowItem<MODEL> rowItem) {
        return rowItem.getModel().getPrimaryKey();
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    /**
     * Holds a ViewModel that also serves as the row's itemView, so binding goes straight to it.
     */
    public static class ViewHolder<VIEWHOLERMODEL extends Model> extends RecyclerView.ViewHolder {

        private ViewModel<VIEWHOLERMODEL> viewmodel;

        ViewHolder(ViewModel<VIEWHOLERMODEL> viewItem) {
            super(viewItem);
            this.viewmodel = viewItem;
        }

        void bind(RowItem<VIEWHOLERMODEL> rowItem) {
            viewmodel.bind(rowItem);
        }

        public ViewModel<VIEWHOLERMODEL> getViewmodel() {
            return viewmodel;
        }

    }

    public Flowable<DeliveryContainer<MODEL>> observe() {
        // Snapshot of the rows at subscription time, each wrapped as an ADDED event.
        Flowable<DeliveryContainer<MODEL>> addedItems = Flowable.fromIterable(getModels())
                .map(new Function<RowItem<MODEL>, DeliveryContainer<MODEL>>() {
                    @Override
                    public DeliveryContainer<MODEL> apply(@io.reactivex.annotations.NonNull RowItem<MODEL> model) throws Exception {
                        return new DeliveryContainer<MODEL>(model, DeliveryType.ADDED);
                    }
                });
        // concat subscribes to the processor only after the replay completes. onBackpressureBuffer
        // buffers live events the subscriber has not yet requested, instead of letting the
        // processor signal a missing-backpressure error.
        return Flowable.concat(addedItems,publishProcessor).onBackpressureBuffer();
    }

}
