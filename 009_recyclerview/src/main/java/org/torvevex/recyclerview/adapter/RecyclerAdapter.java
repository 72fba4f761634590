/*
 * Shows a list of RowItem entries in a RecyclerView, building each row's view through a
 * ViewProvider (or a default header view for type -2) and binding it through a ViewHolder.
 * addnewModels may clear the list, then merges each item: one already present by equals is updated
 * in place, and a new one is appended and subscribed to, so that its later emissions remove or
 * refresh its row on the main thread. Clear, add, update and removal events for ViewRowItem
 * entries go out through a PublishSubject, and observe() first replays the current list as ADDED,
 * then follows live events.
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

public class RecyclerAdapter<MODEL extends Model & Serializable,
        VIEWMODEL extends BindableView<MODEL>>
        extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder<MODEL>> {

    private Context mContext;

    /**
     * Hot stream: a subscriber sees only events emitted after it subscribes, which is why
     * observe() puts a replay of the list in front of it.
     */
    private PublishSubject<DeliveryContainer<MODEL>> publishSubject = PublishSubject.create();
    /**
     * Backing list in display order; adapter positions index straight into it.
     */
    private ArrayList<RowItem<MODEL>> models = new ArrayList<>();

    private ViewProvider<MODEL> mViewProvider;

    public RecyclerAdapter(Context context, ViewProvider<MODEL> viewProvider) {
        mContext = context;
        mViewProvider = viewProvider;
    }

    @Override
    public int getItemViewType(int position) {
        return models.get(position).getViewType();
    }

    @Override
    public ViewHolder<MODEL> onCreateViewHolder(ViewGroup parent, int viewType) {
        // header rows use view type -2
        if (viewType == -2) {
            // The provider gets the first chance to supply a header; null means the default header
            // is used.
            BindableView headerBindableView = mViewProvider.getHeaderView(mContext, viewType);
            if (headerBindableView == null) {
                headerBindableView = new DefaultHeaderViewModel(mContext);
                // The default header is built without a parent, so it gets RecyclerView params
                // here, full row width and its own height.
                ViewGroup.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                headerBindableView.setLayoutParams(layoutParams);
            }
            return new ViewHolder<MODEL>(headerBindableView);
        } else {
            return new ViewHolder<MODEL>(mViewProvider.getView(mContext, viewType));
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder<MODEL> holder, int position) {
        holder.bind(getModelByPosition(position));
    }

    /**
     * Returns without change when the call type does not bind models. On refresh the list is
     * emptied and a CLEAR_ALL event with a null row item is published before the merge, so a
     * refresh with 3 items over 10 existing ones leaves 3 rows, inserted at positions 0 to 2.
     */
    @SafeVarargs
    public final void addnewModels(CallApiConfig callApiConfig,
                                   @NonNull RowItem<MODEL>... rowItems) {
        if (!callApiConfig.getCallApiType().isBindModel()) {
            return;
        }

        if (callApiConfig.isRefresh()) {
            models.clear();
            notifyDataSetChanged();
            onNextObserver(null, DeliveryType.CLEAR_ALL);
        }

        addNewModelToHash(rowItems);
        Log.i(RecyclerAdapter.class.getSimpleName(),
                "addModels" +
                        " refresh:" + callApiConfig.isRefresh() + " rowItems_length:" + rowItems.length + " adapter_size:" + models.size());
    }

    /**
     * Only a null item (the clear signal) or a ViewRowItem is published; other row types change
     * the list without telling observers.
     */
    private void onNextObserver(RowItem<MODEL> rowItem,
                                DeliveryType type) {
        if (rowItem == null || rowItem instanceof ViewRowItem) {
            publishSubject.onNext(new DeliveryContainer<>(rowItem, type));
        }
    }

    /**
     * Returns the live list rather than a copy, so changes made through it skip the adapter's
     * notify calls.
     */
    public ArrayList<RowItem<MODEL>> getModels() {
        return models;
    }

    /**
     * Lookup uses RowItem equality; -1 when absent.
     */
    public int getModelPositionByRowItem(RowItem<MODEL> rowItem) {
        return models.indexOf(rowItem);
    }

    public String getModelKeyByPosition(int position) {
        return getRowItemUniqueKey(models.get(position));
    }

    public RowItem<MODEL> getModelByPosition(int position) {
        return models.get(position);
    }

    /**
     * Notifies only this one removal and publishes no REMOVED event.
     */
    public void removeModelByPosition(int position) {
        models.remove(position);
        notifyItemRemoved(position);
        Log.i(RecyclerAdapter.class.getSimpleName(), "removeModelByPosition position:" + position);
    }

    /**
     * The inserted range is measured as the growth in size. A list of 5 given 3 items, one equal
     * to an existing entry, gains 2, giving notifyItemRangeInserted(5, 2). A duplicate later in
     * the same batch is found by indexOf after its first copy is added, so it counts as an update.
     */
    @SafeVarargs
    private final void addNewModelToHash(@NonNull RowItem<MODEL>... rowItems) {
        if (rowItems.length == 0) return;

        int startIndex = models.size();
        int modelPosition;

        for (int i = 0; i < rowItems.length; i++) {
            modelPosition = models.indexOf(rowItems[i]);

            if (modelPosition >= 0) {
                models.get(modelPosition).updateModelAndNotify(rowItems[i]);
                onNextObserver(models.get(modelPosition), DeliveryType.UPDATED);
            } else {
                models.add(rowItems[i]);
                onNextObserver(rowItems[i], DeliveryType.ADDED);

                // Each newly appended item gets its own subscription. The 300 ms debounce
                // collapses a burst of emissions into the last one, and results arrive on the main
                // thread, where the list and the notify calls are changed.
                models.get(models.size() - 1).observe()
                        .debounce(300, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<RowItem<MODEL>>() {
                            @Override
                            public void call(RowItem<MODEL> o) {
                                // Position is looked up again at emission time because earlier
                                // removals may have shifted it; -1 means the item has left the
                                // list and the emission is ignored.
                                int position = getModelPositionByRowItem(o);
                                final RowItem<MODEL> rowItem = (RowItem<MODEL>) o;
                                Log.i(RecyclerAdapter.class.getSimpleName(), "observer called position:" + position);

                                if (rowItem.isRemoved()) {
                                    Log.i(RecyclerAdapter.class.getSimpleName(), "observer called isRemoved position:" + position);
                                    if (position >= 0) {
                                        RowItem<MODEL> removedRowItem = models.remove(position);
                                        notifyItemRemoved(position);
                                        // Rebinds every row after the removed one. With 8 rows and
                                        // position 2 removed, the size is 7 and the range is (2,
                                        // 5).
                                        notifyItemRangeChanged(position,
                                                getItemCount() - position);
                                        onNextObserver(removedRowItem, DeliveryType.REMOVED);
                                    }
                                } else {
                                    Log.i(RecyclerAdapter.class.getSimpleName(), "observer called isNotRemoved position:" + position);
                                    if (position >= 0) {
                                        // The stored entry is refreshed from the emitted one, then
                                        // only that row is redrawn.
                                        models.get(position).updateModel(rowItem, false);
                                        notifyItemChanged(position);
                                        onNextObserver(models.get(position), DeliveryType.UPDATED);
                                    }
                                }

                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        });
            }
        }
        Log.i(RecyclerAdapter.class.getSimpleName(), "addNewModelToHash startIndex:" + startIndex + " lenght:" + rowItems.length);
        notifyItemRangeInserted(startIndex, models.size() - startIndex);
    }

    private String getRowItemUniqueKey(RowItem<MODEL> rowItem) {
        return rowItem.getModel().getPrimaryKey();
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    /**
     * The snapshot is taken from the list when subscribed, concat switches to the subject only
     * after the replay completes, and backpressure buffering holds events for a slow subscriber.
     */
    public Observable<DeliveryContainer<MODEL>> observe() {
        return Observable.concat(Observable.from(getModels()).map(new Func1<RowItem<MODEL>, DeliveryContainer<MODEL>>() {
            @Override
            public DeliveryContainer<MODEL> call(RowItem<MODEL> moRowItem) {
                return new DeliveryContainer<>(moRowItem, DeliveryType.ADDED);
            }
        }), publishSubject).onBackpressureBuffer();
    }

    /**
     * The BindableView itself is the holder's item view, and binding is passed on to it.
     */
    static class ViewHolder<MODEL extends Model & Serializable> extends RecyclerView.ViewHolder {
        private BindableView<MODEL> viewmodel;

        ViewHolder(BindableView<MODEL> viewmodel) {
            super(viewmodel);
            this.viewmodel = viewmodel;
        }

        void bind(RowItem<MODEL> rowItem) {
            viewmodel.bind(rowItem);
        }
    }
}
