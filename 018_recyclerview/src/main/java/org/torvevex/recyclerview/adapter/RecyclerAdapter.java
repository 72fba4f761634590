/*
 * Feeds a RecyclerView from an in-memory list of MODEL items, with every row drawn by a VIEWMODEL
 * view that the ApiModelAbstract builds through getView. onCreateViewHolder ignores viewType, so
 * all rows share one kind of holder, and each holder carries a ViewHolderBinder that forwards to
 * the view's own bind. addModels fills the list by either appending a page and notifying just that
 * range or swapping in the whole list. onBindViewHolder and getItemCount read that same list.
 */
package org.torvevex.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.torvevex.recyclerview.apimodel.ApiModelAbstract;
import org.torvevex.recyclerview.model.Model;
import org.torvevex.recyclerview.model.ViewModel;

public class RecyclerAdapter<MODEL extends Model, VIEWMODEL extends
        ViewModel<MODEL>, HEADERMODEL extends Model, FOOTERMODEL extends Model> extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder<MODEL, VIEWMODEL>> {
    private ApiModelAbstract<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> mApiModel;
    /**
     * Backing list read by getItemCount and onBindViewHolder. addModels may replace it with the
     * caller's own list object, so later edits to that list change what the adapter holds.
     */
    private List<MODEL> models = new ArrayList<>();
    private Context mContext;

    public RecyclerAdapter(Context context, ApiModelAbstract<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> mApiModel) {
        this.mContext = context;
        this.mApiModel = mApiModel;
    }

    @Override
    public ViewHolder<MODEL, VIEWMODEL> onCreateViewHolder(ViewGroup parent, int viewType) {
        VIEWMODEL viewmodel = mApiModel.getView(mContext);
        // Rows span the parent's width and size their height to their content. The params are
        // RecyclerView's own type and are set before the view goes into the holder.
        RecyclerView.LayoutParams layout = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        viewmodel.setLayoutParams(layout);
        return new ViewHolder<MODEL, VIEWMODEL>(viewmodel, new ViewHolderBinder<MODEL, VIEWMODEL>() {
            @Override
            public void bind(VIEWMODEL viewModel, MODEL item) {
                viewModel.bind(item);
            }
        });
    }

    @Override
    public void onBindViewHolder(ViewHolder<MODEL, VIEWMODEL> holder, int position) {
        // position indexes straight into models, so it must be below getItemCount.
        holder.bind(models.get(position));
    }

    /**
     * Appends only when the adapter already holds items and startindex is at or past its end.
     * Otherwise the given list replaces the current one and the whole view is refreshed. Example:
     * with 10 items held, startindex 10 and 5 new items, they land at 10 to 14 and range (10, 5)
     * is notified. A startindex past the end appends at the end as well.
     */
    public void addModels(List<MODEL> models, int startindex) {

        if (this.models.size() != 0 && startindex >= this.models.size()) {
            for (int i = 0; i < models.size(); i++) {
                this.models.add(models.get(i));
            }
            // This is computed after the appends, so size minus count is the old size, which is
            // the first new position.
            notifyItemRangeInserted(this.models.size() - models.size(), models.size());
            Log.i("RecyclerAdapter", "addModels startIndex:" + startindex + " model_size:" + models.size() + " adapter_size:" + this.models.size());
        } else {
            this.models = models;
            notifyDataSetChanged();
            Log.i("RecyclerAdapter", "setModels startIndex:" + startindex + " model_size:" + models.size() + " adapter_size:" + this.models.size());
        }
    }

    public List<MODEL> getModels() {
        return models;
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    static class ViewHolder<MODEL extends Model, VIEWMODEL extends ViewModel<MODEL>> extends RecyclerView.ViewHolder {

        ViewHolderBinder<MODEL, VIEWMODEL> mBinder;
        private VIEWMODEL viewmodel;

        ViewHolder(VIEWMODEL viewmodel, ViewHolderBinder<MODEL, VIEWMODEL> binder) {
            super(viewmodel);
            this.viewmodel = viewmodel;
            this.mBinder = binder;
        }

        void bind(MODEL item) {
            mBinder.bind(viewmodel, item);
        }
    }

    interface ViewHolderBinder<MODEL extends Model, VIEWMODEL extends ViewModel<MODEL>> {
        void bind(VIEWMODEL viewModel, MODEL item);
    }

}
