/*
 * A RelativeLayout that inflates a layout holding a RecyclerView inside a SwipeRefreshLayout, plus
 * frames for a header, a footer, an empty view and a click-blocking overlay, and connects them to
 * an ApiModelAbstract. init(apiModel, ...) has to run before fetchAndRefresh, which
 * onAttachedToWindow calls by default, because that method dereferences mApiModel. fetchAndRefresh
 * starts a fetch and subscribes to observe() and observeStatus(), subscribing on the io scheduler
 * and delivering on the main thread. Model emissions go to the adapter and the header and footer,
 * and status emissions switch between list and empty view and drive the spinner. Pull to refresh
 * calls fetch and the pagination listener calls fetchMore, and both rely on those same
 * subscriptions, which are cleared on detach.
 */
package org.torvevex.recyclerview.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.torvevex.recyclerview.R;
import org.torvevex.recyclerview.adapter.RecyclerAdapter;
import org.torvevex.recyclerview.apimodel.ApiModelAbstract;
import org.torvevex.recyclerview.model.BindableView;
import org.torvevex.recyclerview.model.Model;
import org.torvevex.recyclerview.model.ResponseModel;
import org.torvevex.recyclerview.model.ViewModel;
import org.torvevex.recyclerview.utils.SwipeableRecyclerViewTouchListener;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Pre req:
 * <p>
 * This class is pulltorefresh & load more enabled
 * you can use pull to refresh functionality simply or
 * to Scroll load more o the RecyclerView
 * default data is empty
 * default header view is null
 * default footer view is null
 */
public class TorvevexRecyclerView<MODEL extends Model, VIEWMODEL extends ViewModel<MODEL>,
        HEADERMODEL extends Model, FOOTERMODEL extends Model>
        extends RelativeLayout
        implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Made visible by showProgressBar and gone by hideProgressBar; the inflated layout decides
     * what area it covers.
     */
    private FrameLayout preventClickLayout;
    private FrameLayout headerLayout;
    private FrameLayout footerLayout;
    private FrameLayout emptyLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private BindableView<HEADERMODEL> headerView;
    private BindableView<FOOTERMODEL> footerView;
    /**
     * When true, every attach to a window runs fetchAndRefresh, so a detach and re-attach fetches
     * again.
     */
    private boolean fetchByAttachingView = true;
    private RecyclerAdapter<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> recyclerAdapter;
    /**
     * Only ever cleared, never unsubscribed: in RxJava 1, clear() unsubscribes the members but
     * keeps the composite usable, while unsubscribe() would make every later add unsubscribe at
     * once.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    private ApiModelAbstract<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> mApiModel;
    private LinearLayoutManager linearLayoutManager;

    public TorvevexRecyclerView(Context context) {
        super(context);
        init();
    }

    public TorvevexRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TorvevexRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TorvevexRecyclerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Inflates with this view as root, so the layout's children become children of this
     * RelativeLayout. In the layout editor it returns right after inflating, leaving every field
     * null.
     */
    private void init() {
        final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = layoutInflater.inflate(R.layout.torvevex_recycler_view, this);

        if (isInEditMode()) {
            return;
        }

        preventClickLayout = (FrameLayout) view.findViewById(R.id.prevent_click_view);
        headerLayout = (FrameLayout) view.findViewById(R.id.recycler_view_header_layout);
        footerLayout = (FrameLayout) view.findViewById(R.id.recycler_view_footer_layout);
        emptyLayout = (FrameLayout) view.findViewById(R.id.recycler_view_emptyview_layout);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.recycler_view_swipe_refresh);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_recyclerview);

        // The spinner shows from construction until a status emission other than LOADING calls
        // hideProgressBar; the overlay is not made visible here.
        swipeRefreshLayout.setRefreshing(true);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.torvevex_green, R.color.torvevex_text,
                R.color.torvevex_white, R.color.torvevex_red);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // Keeps up to 10 off-screen item views attached to the RecyclerView before they go to the
        // shared recycled pool.
        recyclerView.setItemViewCacheSize(10);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // Kept in a field because the pagination listener and the swipe handlers query it for
        // child counts, positions and views.
        linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * Bind the models you want to this listview ,
     * by default it is not a paginated one & Not Swip removable
     */
    public void init(ApiModelAbstract<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> apiModel) {
        // Neither swipe to dismiss nor pagination is enabled on this path.
        init(apiModel, false, false);
    }


    /**
     * Bind the models you want to this listview,
     * optionally paginated and swipe removable
     *
     * @param apiModel               apiModel
     * @param enableSwipeToDissmmiss is list is swipe removable
     * @param enablePagination       enablePagination
     */
    public void init(final ApiModelAbstract<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> apiModel,
                     boolean enableSwipeToDissmmiss, boolean enablePagination) {
        // Each call builds a new adapter over the given apiModel and sets it, replacing the
        // adapter used by swipe handlers and fetchAndRefresh.
        mApiModel = apiModel;
        recyclerAdapter = new RecyclerAdapter<>(getContext(), mApiModel);
        recyclerView.setAdapter(recyclerAdapter);
        if (enablePagination) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                int visibleItemCount;
                int totalItemCount;
                int pastVisiblesItems;

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Only downward scrolls (dy greater than zero) can trigger loading more.
                    if (dy > 0) {

                        // Skipped while the apiModel reports a fetch in progress, so a burst of
                        // scroll events during one load does not request more pages.
                        if (!apiModel.isFetching()) {
                            visibleItemCount = linearLayoutManager.getChildCount();
                            totalItemCount = linearLayoutManager.getItemCount();
                            pastVisiblesItems = linearLayoutManager.findFirstCompletelyVisibleItemPosition();

                            // Child count includes partly visible rows, so this can fire just
                            // before the last row is fully shown. For example, 6 children with
                            // first fully visible position 14 and 20 items total gives 20 >= 20,
                            // so fetchMore runs.
                            if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                                Log.v("addOnScrollListener", "Last Item!!!");
                                apiModel.fetchMore();
                            }
                        }
                    }
                }
            });
        }
        if (enableSwipeToDissmmiss) {
            final SwipeableRecyclerViewTouchListener swipeTouchListener =
                    new SwipeableRecyclerViewTouchListener(recyclerView,
                            new SwipeableRecyclerViewTouchListener.SwipeListener() {
                                @Override
                                public boolean canSwipeLeft(int position) {
                                    // The position indexes the adapter's model list directly, and
                                    // rows whose model is a header section cannot be swiped either
                                    // way.
                                    return !recyclerAdapter.getModels().get(position).isHeaderSection();
                                }

                                @Override
                                public boolean canSwipeRight(int position) {
                                    return !recyclerAdapter.getModels().get(position).isHeaderSection();
                                }

                                @Override
                                public void onDismissedBySwipeLeft(RecyclerView recyclerView,
                                                                   int[] reverseSortedPositions) {
                                    // The positions arrive in descending order, so removing higher
                                    // indices first keeps the lower pending indices valid. For [7,
                                    // 3], row 7 goes first and row 3 is still at index 3;
                                    // ascending order would shift the second index.
                                    for (int position : reverseSortedPositions) {
                                        // The item view found at this position is cast to
                                        // ViewModel, so item views have to be ViewModel instances.
                                        // Its swipe callback runs before the model is removed.
                                        ViewModel viewModel = (ViewModel) linearLayoutManager.
                                                findViewByPosition(position);
                                        viewModel.swipedToLeft();
                                        recyclerAdapter.getModels().remove(position);
                                        recyclerAdapter.notifyItemRemoved(position);
                                    }
                                    // After the per-row removal notices, a full data-set change
                                    // rebinds every visible row.
                                    recyclerAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onDismissedBySwipeRight(RecyclerView recyclerView,
                                                                    int[] reverseSortedPositions) {
                                    // Same descending-order removal as the left swipe, calling
                                    // swipedToRight on each dismissed item view first.
                                    for (int position : reverseSortedPositions) {
                                        ViewModel viewModel = (ViewModel) linearLayoutManager.
                                                findViewByPosition(position);
                                        viewModel.swipedToRight();
                                        recyclerAdapter.getModels().remove(position);
                                        recyclerAdapter.notifyItemRemoved(position);
                                    }
                                    recyclerAdapter.notifyDataSetChanged();
                                }
                            });
            recyclerView.addOnItemTouchListener(swipeTouchListener);
        }

    }


    /**
     * This method will enable you to fetch models using your
     * apiModel & refresh to show them in this listview
     */
    public void fetchAndRefresh() {
        // Drops earlier subscriptions so repeated calls, such as on every re-attach, do not stack
        // duplicate observers. The fetch is started before the new subscriptions are added.
        compositeSubscription.clear();
        mApiModel.fetch();
        //observe the models added to recyclerview
        compositeSubscription.add(mApiModel.observe()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>>() {
                    @Override
                    public void call(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> responseModel) {
                        Log.i("TorvevexRecyclerView", "ApiModel.observe models size:" + responseModel.getModels().size()
                                + " getCurrentSize:" + responseModel.getCurrentSize());
                        // Hands both the emitted models and the reported current size to the
                        // adapter, then rebinds the header and footer on every emission when they
                        // have been set.
                        recyclerAdapter.addModels(responseModel.getModels(), responseModel.getCurrentSize());
                        if (headerView != null) {
                            headerView.bind(responseModel.getHeadermodel());
                        }
                        if (footerView != null) {
                            footerView.bind(responseModel.getFootermodel());
                        }
                    }
                })
        );
        compositeSubscription.add(mApiModel.observeStatus().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ApiModelAbstract.ApiModelStatus>() {
                    @Override
                    public void call(ApiModelAbstract.ApiModelStatus apiModelStatus) {
                        Log.e("TorvevexRecyclerView", "onNext: models status:" + apiModelStatus.name());
                        // Every status emission re-enables pull to refresh, undoing
                        // disablePullToRefresh, unless the permanent flag is set.
                        if (!disablePullToRefreshPremanently) {
                            swipeRefreshLayout.setEnabled(true);
                        }
                        // Only EMPTY swaps the list for the empty frame; every other status shows
                        // the list and hides the empty frame.
                        if (apiModelStatus == ApiModelAbstract.ApiModelStatus.EMPTY) {
                            recyclerView.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            emptyLayout.setVisibility(View.GONE);
                        }
                        // LOADING shows the spinner and overlay; any other status hides both.
                        if (apiModelStatus == ApiModelAbstract.ApiModelStatus.LOADING) {
                            showProgressBar();
                        } else {
                            hideProgressBar();
                        }
                    }
                }));
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The layout editor has no apiModel to fetch from, so attaching there does nothing more.
        if (isInEditMode()) {
            return;
        }
        if (fetchByAttachingView) {
            fetchAndRefresh();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Subscriptions end on detach so emissions no longer reach the detached views; a later
        // attach resubscribes only if fetchByAttachingView is still true.
        unsubscribe();
    }

    /**
     * Detach any observables this is attached
     */
    public void unsubscribe() {
        compositeSubscription.clear();
    }

    /**
     * use this method to disable autoload data on listview attaching window(onAttachedToWindow)
     *
     * @param fetchByAttachingView fetchByAttachingView
     */
    public void setFetchByAttachingView(boolean fetchByAttachingView) {
        this.fetchByAttachingView = fetchByAttachingView;
    }

    /**
     * Set the background or views of header view
     */
    public void setHeaderView(BindableView<HEADERMODEL> headerView) {
        this.headerView = headerView;
        // The header fills the width and wraps its height inside headerLayout. Each call adds
        // another view without removing earlier ones, and the header is bound only on later model
        // emissions.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        this.headerView.setLayoutParams(layoutParams);
        headerLayout.addView(this.headerView);
    }

    /**
     * Set the footer views in the list
     */
    public void setFooterView(BindableView<FOOTERMODEL> footerView) {
        this.footerView = footerView;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Same full-width, wrap-height sizing as the header, added into footerLayout.
        this.footerView.setLayoutParams(layoutParams);
        footerLayout.addView(this.footerView);
    }

    /**
     * Set empty view that will be shown if no data available
     * The UI or background needs to be set in the emptyView which will be provided by parent
     */
    public void setEmptyView(View emptyView) {
        // Replaces any previous empty view. Whether it shows is set by the status observer or
        // showEmptyView.
        emptyLayout.removeAllViews();
        emptyLayout.addView(emptyView);
    }


    /**
     * Set decoration like borders or lines to the items
     */
    public void setItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
        recyclerView.addItemDecoration(itemDecoration);
    }

    /**
     * Get the recyclerview to perform decoration
     */

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onRefresh() {
        // Only starts a fetch. The results reach the list through the subscriptions made in
        // fetchAndRefresh, so nothing appears if those were never made or have been cleared.
        mApiModel.fetch();
    }

    public void showEmptyView() {
        // Shows the empty frame and stops the spinner, but leaves the RecyclerView's visibility
        // and the overlay unchanged.
        emptyLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Read by the status observer on each emission to decide whether to re-enable pull to refresh.
     */
    private boolean disablePullToRefreshPremanently;

    public void disablePullToRefresh() {
        // Lasts only until the next status emission, which re-enables it unless the permanent flag
        // is set.
        swipeRefreshLayout.setEnabled(false);
    }

    /**
     * Disable pull to refresh permanently until changed by {@link #setDisablePullToRefreshPermanently(boolean)}
     * Not disabled by default
     *
     * @param disablePullToRefreshPremanently disablePullToRefreshPremanently
     */
    public void setDisablePullToRefreshPermanently(boolean disablePullToRefreshPremanently) {
        this.disablePullToRefreshPremanently = disablePullToRefreshPremanently;
        // Applies the new setting at once, so passing false also re-enables pull to refresh right
        // away.
        swipeRefreshLayout.setEnabled(!disablePullToRefreshPremanently);
    }

    public boolean isShowingProgressBar() {
        // Reflects the swipe spinner only, so it is true right after construction because init
        // turned the spinner on.
        return swipeRefreshLayout.isRefreshing();
    }

    public void showProgressBar() {
        // The overlay is shown together with the spinner and hidden together with it in
        // hideProgressBar.
        preventClickLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setRefreshing(true);
    }

    public void hideProgressBar() {
        preventClickLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    public LinearLayoutManager getLinearLayoutManager() {
        return linearLayoutManager;
    }

    public RecyclerAdapter<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> getRecyclerAdapter() {
        return recyclerAdapter;
    }
}
