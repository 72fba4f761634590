package org.torvevex.recyclerview.provider;

import android.content.Context;
import android.support.annotation.NonNull;

import org.torvevex.recyclerview.model.HeaderModel;
import org.torvevex.recyclerview.model.Model;
import org.torvevex.recyclerview.model.ViewModel;

/**
 * Used to determine a view for exact data models
 *
 */
public abstract class ViewProvider<MODEL extends Model> {

    /**
     * Reserved view type. It must stay different from SECTION_HEADER_VIEW_TYPE. Both values are
     * negative.
     */
    public static final int VIEWMODEL_DEFAULT_VIEW_TYPE = -1;

    /**
     * Reserved view type for sticky section headers. It must not equal VIEWMODEL_DEFAULT_VIEW_TYPE
     * (-1).
     */
    public static final int SECTION_HEADER_VIEW_TYPE = -2;

    /**
     * Override this methode to determine the exact view for a data model
     * This methode is called by the recycler view adapter to make a decision which view for which data model it should use.
     *
     * Register all your views by overriding this method.
     * For each datamodel you have to return one exact viewModel.
     *
     * @param context  the context used to create the view
     * @param position the view type requested by the adapter
     * @return the ViewModel for the given view type
     */
    @NonNull
    public abstract ViewModel<MODEL> getView(Context context, int position);

    /**
     * You can override if you use sticky section headers
     *
     * @param context
     * @return the used view holder for your sticky header section positions
     */
    public abstract ViewModel<HeaderModel> getSectionHeaderView(Context context);

    /**
     * override this method with a unique key to allow multiple recyclerAdapter subscribe to the same api model
     *
     * @return the unique adapter key
     */
    @NonNull
    public abstract String getAdapterUniqueKey();

}
