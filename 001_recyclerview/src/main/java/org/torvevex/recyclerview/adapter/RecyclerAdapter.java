/*
 * Adapts a list of models to a RecyclerView, where each row is a view model built by the
 * subclass's viewModelFactory. onCreateViewHolder wraps a fresh view model in a ViewHolder, and
 * onBindViewHolder hands that view model the model at the row's position. The model list is empty
 * until setModels and sets getItemCount.
 */
package org.torvevex.recyclerview.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import fslogger.lizsoft.lv.fslogger.FSLogger;

import java.util.ArrayList;
import java.util.List;

import org.torvevex.recyclerview.model.Model;
import org.torvevex.recyclerview.model.ViewModel;

public abstract class RecyclerAdapter <VIEWMODEL extends ViewModel, MODEL extends Model> extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {

    private List<MODEL> models;

    public RecyclerAdapter() {
        models = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Every view type gets the same kind of view model, because viewType is never read.
        final VIEWMODEL viewmodel = viewModelFactory();
        FSLogger.w(1,"viewmodel:"+viewmodel.getId());

        return new ViewHolder(viewmodel);
    }

    static class ViewHolder<VIEWMODEL extends ViewModel> extends RecyclerView.ViewHolder {
        private VIEWMODEL viewmodel;
        ViewHolder(final VIEWMODEL viewmodel) {
            super(viewmodel);

            this.viewmodel = viewmodel;
        }
    }

    public abstract VIEWMODEL viewModelFactory();

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        FSLogger.w(1,"model:"+models.get(position).getSectionHeaderText());
        holder.viewmodel.bind(models.get(position));
    }

    public void setModels(final List<MODEL> models) {
        // Keeps the caller's list itself rather than a copy, and a null list would make
        // getItemCount throw.
        this.models = models;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

}
