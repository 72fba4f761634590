/*
 * A custom layout that wraps a RecyclerView in a SwipeRefreshLayout, with optional header, footer
 * and empty-state containers, and fills the list from an ApiModelAbstract. After the public init
 * call wires the model, view provider and adapter, subscribe() attaches to two model streams. The
 * data stream appends rows to the RecyclerAdapter and binds the header and footer. The status
 * stream switches the spinner, the list and the empty view. The subscriptions are cleared when the
 * view detaches and made again when it attaches, and attaching also triggers a fetch unless
 * setFetchByAttachingView(false) was called.
 */
package org.torvevex.recyclerview.view;

import android.content.Context;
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

import java.io.Serializable;

import org.torvevex.recyclerview.R;
import org.torvevex.recyclerview.adapter.RecyclerAdapter;
import org.torvevex.recyclerview.apimodel.ApiModelAbstract;
import org.torvevex.recyclerview.apimodel.ApiModelActions;
import org.torvevex.recyclerview.listener.TorvevexRecyclerViewListener;
import org.torvevex.recyclerview.model.BindableView;
import org.torvevex.recyclerview.model.HeaderRowItem;
import org.torvevex.recyclerview.model.Model;
import org.torvevex.recyclerview.model.ResponseModel;
import org.torvevex.recyclerview.model.ViewModel;
import org.torvevex.recyclerview.provider.ViewProvider;
import org.torvevex.recyclerview.utils.EndlessRecyclerViewScrollListener;
import org.torvevex.recyclerview.utils.SwipeableRecyclerViewTouchListener;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The generic MODEL must also be Serializable, and VIEWMODEL is the row view type the adapter
 * pairs with each model; both are passed straight to RecyclerAdapter.
 */
public class TorvevexRecyclerView<MODEL extends Model & Serializable, VIEWMODEL extends ViewModel<MODEL>> extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener {
    private ApiModelAbstract mApiModel;
    private ViewProvider<MODEL> mViewProvider;
    private BindableView headerView;
    private BindableView footerView;
    private FrameLayout preventClickLayout;
    private FrameLayout headerLayout;
    private FrameLayout footerLayout;
    private FrameLayout emptyLayout;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerAdapter<MODEL, VIEWMODEL> recyclerAdapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Defaults to true, so attaching to a window starts a fetch unless the caller turns it off
     * first.
     */
    private boolean fetchByAttachingView = true;
    /**
     * When set, status events no longer re-enable pull-to-refresh; without it,
     * disablePullToRefresh() lasts only until the next status event.
     */
    private boolean disablePullToRefreshPremanently;
    private TorvevexRecyclerViewListener torvevexRecyclerViewListener;
    private EndlessRecyclerViewScrollListener endlessRecyclerViewScrollListener;
    /**
     * Holds both model subscriptions so that one clear() drops them together; clear() rather than
     * unsubscribe() keeps the container usable for the next subscribe().
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();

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

    @RequiresApi(api = android.os.Build.VERSION_CODES.LOLLIPOP)
    public TorvevexRecyclerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Inflates the shared layout into this view and looks up its child containers; all later
     * methods rely on these fields being set here.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.torvevex_recycler_view, this);
        // In the layout editor the method stops after inflation, so the child fields stay null and
        // the editor shows only the raw layout.
        if (isInEditMode()) {
            return;
        }

        preventClickLayout = (FrameLayout) rootView.findViewById(R.id.prevent_click_view);
        headerLayout = (FrameLayout) rootView.findViewById(R.id.recycler_view_header_layout);
        footerLayout = (FrameLayout) rootView.findViewById(R.id.recycler_view_footer_layout);
        emptyLayout = (FrameLayout) rootView.findViewById(R.id.recycler_view_emptyview_layout);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.recycler_view_swipe_refresh);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_recyclerview);


        // The spinner starts out visible, so isShowingProgressBar() returns true until the first
        // status event hides it.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(new int[]{R.color.torvevex_green, R.color.torvevex_text, R.color.torvevex_white, R.color.torvevex_red});

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        // Keeps up to 10 off-screen rows bound in the cache before they return to the shared pool.
        recyclerView.setItemViewCacheSize(10);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(RecyclerView.DRAWING_CACHE_QUALITY_HIGH);

    }


    /**
     * Shortcut for a list that has neither swipe-to-dismiss nor pagination.
     */
    public void init(ApiModelAbstract apiModel, ViewProvider<MODEL> viewProvider) {
        init(apiModel, viewProvider, false, false);
    }


    /**
     * Must run before the view attaches when fetch-on-attach is on, because fetch() calls straight
     * into mApiModel. Calling it again replaces the model and the adapter, and adds a further
     * scroll or touch listener when those options are set.
     */
    public void init(final ApiModelAbstract apiModel, ViewProvider<MODEL> viewProvider, boolean isSwipeable, boolean usePagination) {
        this.mApiModel = apiModel;
        this.mViewProvider = viewProvider;
        // subscribe() clears any previous subscriptions first, so a second init or a later attach
        // never leaves two live pairs of streams.
        subscribe();

        // A model-side refresh resets the endless-scroll counters, so paging starts again from the
        // first page after new data replaces the old.
        mApiModel.setApiModelActions(new ApiModelActions() {
            @Override
            public void refreshRequested() {
                if (endlessRecyclerViewScrollListener != null)
                    endlessRecyclerViewScrollListener.resetState();
            }
        });

        // A manager supplied earlier through setLinearLayoutManager is kept; setting one after
        // init has no effect on the RecyclerView.
        if (linearLayoutManager == null) {
            linearLayoutManager = new LinearLayoutManager(getContext());
        }

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerAdapter = new RecyclerAdapter<>(getContext(), mViewProvider);
        recyclerView.setAdapter(recyclerAdapter);


        if (usePagination) {
            endlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {


                    Log.v("onLoadMore", String.format("onLoadMore called page: %1s  totalItemsCount: %2s", page, totalItemsCount));
                    // The scroll listener can fire several times while one request is still
                    // running; this guard lets only one fetchMore run at a time.
                    if (!apiModel.isFetching()) {
                        Log.v("onLoadMore", "Start to fetch more");
                        apiModel.fetchMore();
                    }
                }
            };

            // Adds the scroll listener to RecyclerView
            recyclerView.addOnScrollListener(endlessRecyclerViewScrollListener);
        }

        if (isSwipeable) {
            SwipeableRecyclerViewTouchListener swipeTouchListener = new SwipeableRecyclerViewTouchListener(recyclerView, new SwipeableRecyclerViewTouchListener.SwipeListener() {
                @Override
                public boolean canSwipeLeft(int position) {
                    // Rows whose model is a HeaderRowItem are never dismissible in either
                    // direction.
                    return !(recyclerAdapter.getModelByPosition(position) instanceof HeaderRowItem);
                }

                @Override
                public boolean canSwipeRight(int position) {
                    return !(recyclerAdapter.getModelByPosition(position) instanceof HeaderRowItem);
                }

                @Override
                public void onDismissedBySwipeLeft(RecyclerView recyclerView, int[] reverseSortedPositions) {
                    // Positions arrive in descending order, so removing the highest first leaves
                    // the lower ones valid. For example, with {5, 2}, removing row 5 does not
                    // shift row 2.
                    for (int position : reverseSortedPositions) {
                        // The row's item view is cast to ViewModel, so swipeable lists need view
                        // providers whose row views are ViewModel instances.
                        ViewModel viewModel = (ViewModel) linearLayoutManager.findViewByPosition(position);
                        viewModel.swipedToLeft();
                        recyclerAdapter.removeModelByPosition(position);
                    }
                }

                @Override
                public void onDismissedBySwipeRight(RecyclerView recyclerView, int[] reverseSortedPositions) {

                    // Same descending-order removal as the left swipe, but the row is told it went
                    // right.
                    for (int position : reverseSortedPositions) {
                        ViewModel viewModel = (ViewModel) linearLayoutManager.findViewByPosition(position);
                        viewModel.swipedToRight();
                        recyclerAdapter.removeModelByPosition(position);
                    }
                }
            });
            recyclerView.addOnItemTouchListener(swipeTouchListener);
        }


    }

    public void fetch() {
        mApiModel.fetch();
    }


    /**
     * Both streams run their upstream work on the io scheduler and deliver on the main thread, so
     * the callbacks may touch views directly.
     */
    private void subscribe() {
        compositeSubscription.clear();
        compositeSubscription.add(
                mApiModel.observe()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<ResponseModel>() {
                            @Override
                            public void call(ResponseModel responseModel) {

                                Log.i("TorvevexRecyclerView", "ApiModel.observe models size:" + responseModel.getRowItems().size());
                                // Rows are handed to the adapter together with the response
                                // config, which the adapter uses when it adds them.
                                recyclerAdapter.addnewModels(responseModel.getConfig(), responseModel.getArrayRowItems());

                                if (torvevexRecyclerViewListener != null)
                                    torvevexRecyclerViewListener.recyclerViewResponse(responseModel);

                                // The header and footer are rebound only when the call type asks
                                // for it and a view has been set. Otherwise they keep their
                                // previous content.
                                if (responseModel.getConfig().getCallApiType().isBindHeader() && headerView != null)
                                    headerView.bind(responseModel.getHeadermodel());

                                if (responseModel.getConfig().getCallApiType().isBindFooter() && footerView != null)
                                    footerView.bind(responseModel.getFootermodel());


                            }
                        }));

        compositeSubscription.add(
                mApiModel.observeStatus()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<ApiModelAbstract.ApiModelStatus>() {
                            @Override
                            public void call(ApiModelAbstract.ApiModelStatus apiModelStatus) {
                                Log.e("TorvevexRecyclerView", "onNext: models status:" + apiModelStatus.name());

                                if (torvevexRecyclerViewListener != null)
                                    torvevexRecyclerViewListener.recyclerViewStatus(apiModelStatus);

                                // Each status event turns pull-to-refresh back on, which undoes
                                // any disablePullToRefresh() call unless the permanent flag is
                                // set.
                                if (!disablePullToRefreshPremanently)
                                    swipeRefreshLayout.setEnabled(true);

                                switch (apiModelStatus) {
                                    // EMPTY swaps the list for the empty container and IDLE swaps
                                    // them back. LOADING and ERROR leave the current visibility
                                    // unchanged.
                                    case EMPTY:
                                        hideProgressBar();
                                        recyclerView.setVisibility(View.GONE);
                                        emptyLayout.setVisibility(View.VISIBLE);
                                        break;
                                    case LOADING:
                                        showProgressBar();
                                        break;
                                    case IDLE:
                                        hideProgressBar();
                                        recyclerView.setVisibility(View.VISIBLE);
                                        emptyLayout.setVisibility(View.GONE);
                                        break;
                                    case ERROR:
                                        hideProgressBar();
                                        // On error the last shown rows stay on screen, and the
                                        // view provider decides how the message is presented.
                                        mViewProvider.showDefaultErrorMessage(TorvevexRecyclerView.this.getContext());
                                        break;
                                }


                            }
                        }));


    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) {
            return;
        }
        // Detaching cleared the streams, so they are subscribed again.
        if (mApiModel != null) {
            subscribe();
        }
        if (fetchByAttachingView) {
            fetch();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching drops both streams so that no view updates are delivered while the view is
        // off-screen.
        compositeSubscription.clear();
    }

    public void setFetchByAttachingView(boolean fetchByAttachingView) {
        this.fetchByAttachingView = fetchByAttachingView;
    }

    /**
     * A view that already has a parent is stored for binding but not added again, since adding a
     * child that has a parent throws.
     */
    public void setHeaderView(BindableView headerView) {
        this.headerView = headerView;
        if (headerView.getParent() == null) {
            // Header and footer span the full width and take their own height.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            this.headerView.setLayoutParams(layoutParams);
            headerLayout.addView(this.headerView);
        }
    }

    public void setFooterView(BindableView footerView) {
        this.footerView = footerView;
        if (footerView.getParent() == null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            this.footerView.setLayoutParams(layoutParams);
            footerLayout.addView(this.footerView);
        }
    }

    /**
     * Removing all views first keeps at most one custom empty view in the container.
     */
    public void setEmptyView(View emptyView) {
        emptyLayout.removeAllViews();
        emptyLayout.addView(emptyView);
    }

    public void setItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
        recyclerView.addItemDecoration(itemDecoration);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setTorvevexRecyclerViewListener(TorvevexRecyclerViewListener torvevexRecyclerViewListener) {
        this.torvevexRecyclerViewListener = torvevexRecyclerViewListener;
    }

    /**
     * A pull-to-refresh fetches from the start and resets the endless-scroll counters so that
     * later page numbers begin again.
     */
    @Override
    public void onRefresh() {
        mApiModel.fetch();
        if (endlessRecyclerViewScrollListener != null)
            endlessRecyclerViewScrollListener.resetState();
    }

    /**
     * Only shows the empty container and stops the spinner; unlike the EMPTY status, the list is
     * not hidden.
     */
    public void showEmptyView() {
        emptyLayout.setVisibility(VISIBLE);
        this.swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * A temporary disable, since the next status event re-enables it unless the permanent flag is
     * set.
     */
    public void disablePullToRefresh() {
        this.swipeRefreshLayout.setEnabled(false);
    }

    /**
     * Sets the flag that status events check and applies it to the refresh layout at once.
     */
    public void setDisablePullToRefreshPermanently(boolean disable) {
        disablePullToRefreshPremanently = disable;
        this.swipeRefreshLayout.setEnabled(!disable);
    }

    public boolean isShowingProgressBar() {
        return this.swipeRefreshLayout.isRefreshing();
    }

    /**
     * Shows the click-prevention overlay together with the spinner; hideProgressBar() reverses
     * both, so the two always change together.
     */
    public void showProgressBar() {
        preventClickLayout.setVisibility(VISIBLE);
        this.swipeRefreshLayout.setRefreshing(true);
    }

    public void hideProgressBar() {
        preventClickLayout.setVisibility(GONE);
        this.swipeRefreshLayout.setRefreshing(false);
    }

    public LinearLayoutManager getLinearLayoutManager() {
        return linearLayoutManager;
    }

    /**
     * Only takes effect if called before init, which reuses this manager instead of creating a
     * LinearLayoutManager.
     */
    public void setLinearLayoutManager(LinearLayoutManager linearLayoutManager) {
        this.linearLayoutManager = linearLayoutManager;
    }

    public RecyclerAdapter<MODEL, VIEWMODEL> getRecyclerAdapter() {
        return recyclerAdapter;
    }
}
