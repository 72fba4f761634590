/*
 * Keeps an ordered list of RowItem rows for a RecyclerView, each drawn by a view model from
 * ApiModelAbstract. Rows passed to addnewModels that equal an existing row by primary key update
 * it in place. New rows are appended and their own debounced streams are subscribed, so later
 * notifyUpdate or removeRowAndNotifyUpdate calls on a row rebind or remove it on the main thread.
 * Every change is also pushed as a DeliveryContainer through one PublishSubject, read via
 * observe().
 */
package org.torvevex.recyclerview.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.ArrayList;

import org.torvevex.recyclerview.apimodel.ApiModelAbstract;
import org.torvevex.recyclerview.model.DeliveryContainer;
import org.torvevex.recyclerview.model.DeliveryType;
import org.torvevex.recyclerview.model.Model;
import org.torvevex.recyclerview.model.RowItem;
import org.torvevex.recyclerview.model.ViewModel;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class RecyclerAdapter<MODEL extends Model & Serializable, VIEWMODEL extends ViewModel<MODEL>>
        extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder<MODEL, VIEWMODEL>> {


    private ApiModelAbstract<MODEL, VIEWMODEL> mApiModel;
    private Context mContext;
    private ArrayList<RowItem<MODEL>> models = new ArrayList<>();

    private PublishSubject<DeliveryContainer<MODEL>> publishSubject = PublishSubject.create();


    public RecyclerAdapter(Context context, ApiModelAbstract<MODEL, VIEWMODEL> apiModel) {
        this.mContext = context;
        this.mApiModel = apiModel;
    }

    @Override
    public ViewHolder<MODEL, VIEWMODEL>
    onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every row uses the same view type, so viewType is ignored and each holder's view is a
        // fresh view model from the api model.
        return new ViewHolder<>(mApiModel.getView(mContext));
    }

    @Override
    public void onBindViewHolder(ViewHolder<MODEL, VIEWMODEL> holder, int position) {
        holder.bind(getModelByPosition(position));
    }


    @SafeVarargs
    public final void addnewModels(@NonNull RowItem<MODEL>... rowItems) {
        addnewModels(false, rowItems);
    }


    /**
     * With refresh true, all existing rows are dropped and a CLEAR_ALL event with a null row is
     * sent before the new rows are merged.
     */
    @SafeVarargs
    public final void addnewModels(boolean refresh, @NonNull RowItem<MODEL>... rowItems) {

        if (refresh) {
            models.clear();
            notifyDataSetChanged();
            publishSubject.onNext(new DeliveryContainer<>(null, DeliveryType.CLEAR_ALL));
        }
        addNewModelToHash(rowItems);

        Log.i("RecyclerAdapter", "addModels refresh:" + refresh + " rowItems_length:" + rowItems.length + " adapter_size:" + models.size());
    }


    /**
     * Returns the backing list itself, so changes made through it skip the adapter's notify calls
     * and events.
     */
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


    /**
     * Unlike removal through a row's own stream, this sends no REMOVED event and does not rebind
     * the rows that shift up.
     */
    public void removeModelByPosition(int position) {
        models.remove(position);
        notifyItemRemoved(position);
        Log.w("RecyclerAdapter", "removeModelByPosition position:" + position);

    }


    @SafeVarargs
    private final void addNewModelToHash(@NonNull RowItem<MODEL>... rowItems) {

        if (rowItems.length == 0)
            return;

        // Matched rows are updated where they stand, so only the tail past the old size is new;
        // e.g. with 3 rows and 2 incoming of which one matches, startIndex is 3, the list grows to
        // 4 and one row is reported inserted at 3.
        final int startIndex = models.size();

        for (int i = 0; i < rowItems.length; i++) {

            final int index = models.indexOf(rowItems[i]);

            if (index >= 0) {
                // The existing row absorbs the incoming flags and fields and notifies its own
                // stream, so its subscription later rebinds it and sends a second UPDATED.
                models.get(index).updateModelAndNotify(rowItems[i]);

                publishSubject.onNext(new DeliveryContainer<>(models.get(index), DeliveryType.UPDATED));
            } else {

                models.add(rowItems[i]);

                publishSubject.onNext(new DeliveryContainer<>(rowItems[i], DeliveryType.ADDED));

                // The handler changes the list and calls notify methods, so it runs on the main
                // thread, and it looks the position up each time because earlier removals shift
                // rows.
                models.get(models.size() - 1).observe()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1() {

                            @Override
                            public void call(Object o) {

                                int position = getModelPositionByRowItem((RowItem<MODEL>) o);

                                RowItem<MODEL> rowItem = (RowItem<MODEL>) o;

                                Log.wtf("RecyclerAdapter", "observer called position:" + position);

                                if (rowItem.isRemoved()) {

                                    if (position >= 0) {

                                        models.remove(position);
                                        notifyItemRemoved(position);
                                        // Rows after the removed one move up a place; e.g.
                                        // removing position 2 of 5 leaves 4 rows, so positions 2
                                        // and 3 are rebound.
                                        notifyItemRangeChanged(position, getItemCount() - position);

                                        publishSubject.onNext(new DeliveryContainer<>(rowItem, DeliveryType.REMOVED));
                                    }
                                } else {

                                    Log.wtf("RecyclerAdapter", "observer called position:" + position);
                                    if (position >= 0) {

                                        // notify is false here because notifying would push the
                                        // row back into the very stream this handler is subscribed
                                        // to and loop.
                                        models.get(position).updateModel(rowItem, false);

                                        notifyItemChanged(position);


                                        publishSubject.onNext(new DeliveryContainer<>(models.get(position), DeliveryType.UPDATED));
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

        Log.w("RecyclerAdapter", "addNewModelToHash startIndex:" + startIndex + " lenght:" + rowItems.length);

        // Rows whose key was already present were updated in place, not appended.
        notifyItemRangeInserted(startIndex, models.size() - startIndex);
    }

    /**
     * Copies only the enabled and loading flags onto the row at position, leaving its model fields
     * and the views untouched.
     */
    private void updateRowItemByPosition(RowItem<MODEL> rowItem, int position) {
        getModels().get(position).setEnabled(rowItem.isEnabled());
        getModels().get(position).setLoading(rowItem.isLoading());
    }

    private String getRowItemUniqueKey(RowItem<MODEL> rowItem) {
        return rowItem.getModel().getPrimaryKey();
    }


    @Override
    public int getItemCount() {
        return models.size();
    }


    /**
     * Emits the rows present at subscription as ADDED, then live events once that list is
     * exhausted.
     */
    public Observable<DeliveryContainer<MODEL>> observe() {

        return Observable.concat(
                Observable.from(getModels()).map(new Func1<RowItem<MODEL>, DeliveryContainer<MODEL>>() {
                    @Override
                    public DeliveryContainer<MODEL> call(RowItem<MODEL> rowItem) {
                        return new DeliveryContainer<>(rowItem, DeliveryType.ADDED);
                    }
                })
                , publishSubject.asObservable());
    }


    /**
     * The item view is the view model itself, so binding just hands the row to it.
     */
    static class ViewHolder<MODEL extends Model & Serializable, VIEWMODEL extends ViewModel<MODEL>>
            extends RecyclerView.ViewHolder {

        private VIEWMODEL viewmodel;

        ViewHolder(VIEWMODEL viewmodel) {

            super(viewmodel);

            this.viewmodel = viewmodel;
        }

        void bind(RowItem<MODEL> rowItem) {
            viewmodel.bind(rowItem);
        }

    }
}
