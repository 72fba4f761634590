/*
 * Keeps an ordered list of row items for a RecyclerView, builds view holders through a
 * ViewProvider and binds each row to its view. Rows arrive through addnewModels, which merges them
 * by primary key: known rows are updated in place, and new ones are appended and subscribed to so
 * that later updates or removals raised by the row itself are applied on the main thread. Clears
 * and ViewRowItem additions, updates and removals are pushed as DeliveryContainer events to a
 * subject. observe() replays the current rows as ADDED before those live events.
 */
package org.torvevex.recyclerview.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.torvevex.recyclerview.model.BindableView;
import org.torvevex.recyclerview.model.CallApiConfig;
import org.torvevex.recyclerview.model.CallApiType;
import org.torvevex.recyclerview.model.DefaultHeaderViewModel;
import org.torvevex.recyclerview.model.DeliveryContainer;
import org.torvevex.recyclerview.model.DeliveryType;
import org.torvevex.recyclerview.model.Model;
import org.torvevex.recyclerview.model.RowItem;
import org.torvevex.recyclerview.model.ViewRowItem;
import org.torvevex.recyclerview.provider.ViewProvider;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class RecyclerAdapter<MODEL extends Model & Serializable, VIEWMODEL extends BindableView<MODEL>> extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder<MODEL>> {
    private Context mContext;
    private ViewProvider<MODEL> mViewProvider;

    /**
     * Feeds live change events to observe(); a PublishSubject only delivers events emitted after a
     * subscriber joins, which is why observe() emits the current rows first.
     */
    private PublishSubject<DeliveryContainer<MODEL>> publishSubject= PublishSubject.create();
    /**
     * List order is adapter order; rows are equal when their models share a primary key (see
     * RowItem.equals), so indexOf finds a row by key.
     */
    private ArrayList<RowItem<MODEL>> models;

    public RecyclerAdapter(Context context, ViewProvider<MODEL> viewProvider) {
        models= new ArrayList<RowItem<MODEL>>();
        mContext= context;
        mViewProvider= viewProvider;
    }

    @Override
    public int getItemViewType(final int position) {
        // Each row picks its own view type; onCreateViewHolder treats -2 as a header and passes
        // any other value to the ViewProvider.
        return models.get(position).getViewType();
    }

    /**
     * The BindableView is itself the item view handed to RecyclerView.ViewHolder, so binding a row
     * only forwards the row to that view.
     */
    static class ViewHolder<MODEL extends Model & Serializable> extends RecyclerView.ViewHolder {
        private BindableView<MODEL> viewmodel;
        ViewHolder(BindableView<MODEL> viewmodel) {
            super(viewmodel);
            this.viewmodel= viewmodel;
        }

        void bind(final RowItem<MODEL> row) {
            viewmodel.bind(row);
        }
    }

    @Override
    public ViewHolder<MODEL> onCreateViewHolder(ViewGroup parent, int viewTypeId) {
        // -2 is the header view type
        if(viewTypeId == -2) {
            // The provider may supply its own header; when it returns null, a default header that
            // fills the width and wraps its height is built instead.
            BindableView headerBindableView= mViewProvider.getHeaderView(mContext, viewTypeId);
            if (headerBindableView == null) {
                headerBindableView = new DefaultHeaderViewModel(mContext);
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                headerBindableView.setLayoutParams(params);
            }
            return new ViewHolder<MODEL>((BindableView<MODEL>)headerBindableView);
        }
        return new ViewHolder<MODEL>(mViewProvider.getView(mContext, viewTypeId));
    }

    @Override
    public void onBindViewHolder(ViewHolder<MODEL> holder, int position) {
        holder.bind(getModelByPosition(position));
    }

    @SafeVarargs
    public final void addnewModels(final CallApiConfig callApiConfig, @NonNull RowItem<MODEL>... rowItems) {
        // Only FETCH_ALL calls change the list; any other call type returns at once.
        if(callApiConfig.getCallApiType() != CallApiType.FETCH_ALL) { return; }
        // A refresh empties the list and tells both the RecyclerView and subscribers (CLEAR_ALL
        // with a null row) before the new rows are merged.
        if(callApiConfig.isRefresh()) {
            models.clear();
            notifyDataSetChanged();
            onNextObserver(null, DeliveryType.CLEAR_ALL);
        }
        addNewModelToHash(rowItems);
        Log.i("RecyclerAdapter", "addModels refresh:" + callApiConfig.isRefresh() + " rowItems_length:" + rowItems.length + " adapter_size:" + models.size());
    }

    private void onNextObserver(final RowItem<MODEL> rowItem, final DeliveryType deliveryType) {
        // A null row lets CLEAR_ALL go out without one; header and other non-ViewRowItem rows
        // produce no event.
        if(rowItem == null || (rowItem != null && rowItem instanceof ViewRowItem)) {
            publishSubject.onNext(new DeliveryContainer<MODEL>(rowItem, deliveryType));
        }
    }

    public ArrayList<RowItem<MODEL>> getModels() {
        // Returns the live list, so changes made through it skip the adapter notifications.
        return models;
    }

    public int getModelPositionByRowItem(final RowItem<MODEL> rowItem) {
        // Matches by primary key, so a different instance with the same key is found; returns -1
        // when no row has that key.
        return models.indexOf(rowItem);
    }

    public String getModelKeyByPosition(final int position) {
        return getRowItemUniqueKey(models.get(position));
    }

    public RowItem<MODEL> getModelByPosition(int position) {
        return models.get(position);
    }

    public void removeModelByPosition(final int position) {
        // No REMOVED event is published here; the row's own subscription stays active, but its
        // later events find position -1 and are ignored.
        models.remove(position);
        notifyItemRemoved(position);
        Log.i("RecyclerAdapter", "removeModelByPosition position:" + position);
    }

    @SafeVarargs
    private final void addNewModelToHash(@NonNull RowItem<MODEL>... rowItems) {
        if(rowItems.length == 0) { return; }
        // New rows are appended, so the inserted range starts at the old size; for example, 4
        // existing rows plus 3 items, one with a known key, give notifyItemRangeInserted(4, 2).
        final int startIndex= models.size();
        int addedCount= 0;
        for(int i=0; i<rowItems.length; i++) {
            final int getIndexOfRow= models.indexOf(rowItems[i]);
            if(getIndexOfRow >= 0) {
                // The stored instance keeps its place and copies the incoming state; the notify
                // also emits on that row's own subject, which reaches the subscription below after
                // the debounce.
                models.get(getIndexOfRow).updateModelAndNotify(rowItems[i]);
                onNextObserver(models.get(getIndexOfRow), DeliveryType.UPDATED);
            } else {
                // The incoming instance itself is stored, so the subscription below follows this
                // exact object.
                models.add(rowItems[i]);
                addedCount++;
                onNextObserver(rowItems[i], DeliveryType.ADDED);
                // react to later updates or removal of this row
                models.get(models.size()-1)
                        .observe()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .debounce(300, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                        .subscribe(new Action1<RowItem<MODEL>>() {
                        // Runs on the main thread once 300 ms pass with no newer event from this
                        // row, so a burst of updates collapses to the last one.
                        @Override
                        public void call(final RowItem<MODEL> row) {
                            // The position is looked up again because earlier removals or a
                            // refresh may have moved or dropped the row; -1 means it is no longer
                            // listed.
                            final int position= getModelPositionByRowItem(row);
                            final RowItem<MODEL> rowObj= row;
                            Log.i("RecyclerAdapter", "observer called position:" + position);
                            if(rowObj.isRemoved()) {
                                if(position >= 0) {
                                    final RowItem<MODEL> item= models.remove(position);
                                    notifyItemRemoved(position);
                                    // Rebinds every row after the gap; for example, removing
                                    // position 2 of 6 rebinds positions 2 to 4 of the 5 rows left.
                                    notifyItemRangeChanged(position, getItemCount()-position);
                                    onNextObserver(item, DeliveryType.REMOVED);
                                }
                            } else {
                                Log.i("RecyclerAdapter", "observer called position:" + position);
                                if(position >= 0) {
                                    // After a refresh the listed row with this key may be a newer
                                    // instance, so the emitted row's state is copied onto it;
                                    // notify false keeps this copy from emitting back into this
                                    // subscriber.
                                    models.get(position).updateModel(rowObj, false);
                                    notifyItemChanged(position);
                                    onNextObserver(models.get(position), DeliveryType.UPDATED);
                                }
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // Errors are only printed and leave the list unchanged.
                            throwable.printStackTrace();
                        }
                    });
            }
        }
        Log.i("RecyclerAdapter", "addNewModelToHash startIndex:" + startIndex + " lenght:" + rowItems.length);
        // One notification covers all appended rows; updated rows are redrawn later through their
        // own debounced streams.
        notifyItemRangeInserted(startIndex, addedCount);
    }

    private void updateRowItemByPosition(final RowItem<MODEL> model, final int position) {
        getModels().get(position).setEnabled(model.isEnabled());
        getModels().get(position).setLoading(model.isLoading());
    }

    private String getRowItemUniqueKey(RowItem<MODEL> rowItem) {
        // Throws if the row has no model; RowItem.equals and hashCode rely on the same key.
        return rowItem.getModel().getPrimaryKey();
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    public Observable<DeliveryContainer<MODEL>> observe() {
        // Emits the rows held at subscription time as ADDED, then live events; the buffer holds
        // events a slow subscriber has not yet requested.
        return Observable.concat(
                Observable.from(getModels())
                        .map(new Func1<RowItem<MODEL>, DeliveryContainer<MODEL>>() {
                            @Override
                            public DeliveryContainer<MODEL> call(RowItem<MODEL> rowItem) {
                                return new DeliveryContainer<MODEL>(rowItem, DeliveryType.ADDED);
                            }
                        })
        ,publishSubject).onBackpressureBuffer();
    }
}
