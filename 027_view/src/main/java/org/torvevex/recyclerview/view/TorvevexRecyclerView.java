/*
 * Wraps a RecyclerView in a pull-to-refresh container, along with frames for a header, a footer,
 * an empty view and an overlay, and binds it to an ApiModelAbstract that supplies rows. After the
 * host calls an init overload, the view builds a RecyclerAdapter from the ViewProvider. While
 * attached to a window it holds three Rx subscriptions: single-row updates from MainController
 * keyed by the provider's adapter key, response pages from the api model, and status changes that
 * drive the spinner and the empty state. Subscriptions are cleared on detach and rebuilt on
 * attach, and each rebuild triggers a fetch. A custom layout manager must be set before init to be
 * used.
 */
package org.torvevex.recyclerview.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.torvevex.recyclerview.R;
import org.torvevex.recyclerview.adapter.RecyclerAdapter;
import org.torvevex.recyclerview.apimodel.ApiModelAbstract;
import org.torvevex.recyclerview.apimodel.ApiModelActions;
import org.torvevex.recyclerview.controller.MainController;
import org.torvevex.recyclerview.listener.TorvevexRecyclerViewListener;
import org.torvevex.recyclerview.model.BindableView;
import org.torvevex.recyclerview.model.InternalDeliveryContainer;
import org.torvevex.recyclerview.model.Model;
import org.torvevex.recyclerview.model.ResponseModel;
import org.torvevex.recyclerview.model.SwipeConfig;
import org.torvevex.recyclerview.provider.ViewProvider;
import org.torvevex.recyclerview.utils.EndlessRecyclerViewScrollListener;
import org.torvevex.recyclerview.utils.SwipeableTouchListener;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * MODEL is the row model type shared with the adapter and the view provider; the view also acts as
 * the refresh listener of its own SwipeRefreshLayout.
 */
public class TorvevexRecyclerView<MODEL extends Model> extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener {

    //Layouts
    private FrameLayout headerLayout;
    private FrameLayout footerLayout;
    private FrameLayout emptyLayout;
    /**
     * Overlay made visible whenever the spinner is shown and hidden along with it.
     */
    private FrameLayout preventClickLayout;

    //Views
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Optional; it is bound with the header model only when a response's call type asks for it.
     */
    private BindableView headerView;
    private BindableView footerView;
    /**
     * Optional content placed in emptyLayout; it is shown on EMPTY status and hidden on IDLE.
     */
    private View emptyView;

    //support
    private RecyclerAdapter<MODEL> recyclerAdapter;
    private ApiModelAbstract mApiModel;
    /**
     * Holds every Rx subscription made in subscribe; it is cleared before resubscribing and on
     * detach so the streams do not outlive the attached view.
     */
    private CompositeSubscription compositeSubscription;
    private ViewProvider<MODEL> mViewProvider;
    /**
     * When true, status updates no longer re-enable pull-to-refresh; it is set only through
     * setDisablePullToRefreshPermanently.
     */
    private boolean disablePullToRefreshPremanently;

    //Managers
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Created only when init is given usePagination true; otherwise it stays null and the refresh
     * paths skip its reset.
     */
    private EndlessRecyclerViewScrollListener endlessRecyclerViewScrollListener;
    private TorvevexRecyclerViewListener torvevexRecyclerViewListener;

    public TorvevexRecyclerView(Context context) {
        super(context);
        // Each of the four constructors creates the subscription holder before inflating, so it
        // already exists when onAttachedToWindow calls subscribe.
        compositeSubscription = new CompositeSubscription();
        init();
    }

    public TorvevexRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        compositeSubscription = new CompositeSubscription();
        init();
    }

    public TorvevexRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        compositeSubscription = new CompositeSubscription();
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TorvevexRecyclerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        compositeSubscription = new CompositeSubscription();
        init();
    }


    private void init() {
        //inflate the layout
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with this view as root, so the layout's children become children of this
        // RelativeLayout and findViewById on the returned view finds them.
        View view = inflater.inflate(R.layout.torvevex_recycler_view, this);

        // In the layout editor the views are inflated for preview but the fields stay null;
        // subscribe and fetch check isInEditMode for the same reason.
        if (isInEditMode()) return;

        //Layouts
        preventClickLayout = (FrameLayout) view.findViewById(R.id.prevent_click_view);
        headerLayout = (FrameLayout) view.findViewById(R.id.recycler_view_header_layout);
        footerLayout = (FrameLayout) view.findViewById(R.id.recycler_view_footer_layout);
        emptyLayout = (FrameLayout) view.findViewById(R.id.recycler_view_emptyview_layout);
        //Views
        swipeRefreshLayout = ((SwipeRefreshLayout) view.findViewById(R.id.recycler_view_swipe_refresh));
        recyclerView = ((RecyclerView) view.findViewById(R.id.recycler_view_recyclerview));
        // The spinner starts on, so the view shows loading until the first EMPTY, IDLE or ERROR
        // status hides it.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.green,
                R.color.dark_grey,
                R.color.white,
                R.color.red);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Tells RecyclerView that item changes do not alter its own size, which lets it skip a
        // full relayout on adapter updates.
        recyclerView.setHasFixedSize(true);
        // Keeps up to 10 off-screen item views ready for reuse without rebinding.
        recyclerView.setItemViewCacheSize(10);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

    }

    /**
     * Init with a default layoutManager, no swipe handling and no pagination
     */
    public void init(ApiModelAbstract apiModel, ViewProvider<MODEL> viewProvider) {
                // Delegates with no swipe config and with pagination off.
                init(apiModel, viewProvider, null, false);
    }

    /**
     * Must run after construction before any data can flow. If the view is already attached, the
     * closing subscribe call starts the streams at once; otherwise onAttachedToWindow starts them.
     */
    public void init(ApiModelAbstract apiModel, ViewProvider<MODEL> viewProvider,  final SwipeConfig swipeConfig, boolean usePagination) {

        this.mApiModel = apiModel;
        mViewProvider = viewProvider;
        MainController.init();

        // When the api model reports a refresh request, the pagination listener's state is reset
        // so that load-more starts over; without pagination there is nothing to reset.
        mApiModel.setApiModelActions(new ApiModelActions() {
            @Override
            public void refreshRequested() {
                if (endlessRecyclerViewScrollListener != null) {
                    endlessRecyclerViewScrollListener.resetState();
                }
            }
        });

        // A layout manager given earlier through setLayoutManager is kept, and the same instance
        // is handed to the pagination listener below.
        if (layoutManager == null) {
            layoutManager = new LinearLayoutManager(getContext());
        }

        recyclerView.setLayoutManager(layoutManager);

        recyclerAdapter = new RecyclerAdapter<>(getContext(), mViewProvider);

        recyclerView.setAdapter(recyclerAdapter);

        if (usePagination) {
            // onLoadMore is driven by scrolling; the isFetching check stops a second fetchMore
            // from starting while one is still running.
            endlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    Log.v("onLoadMore", String.format("onLoadMore called page: %1s  totalItemsCount: %2s", page, totalItemsCount));
                    if (!apiModel.isFetching()) {
                        Log.v("onLoadMore", "Start to fetch more");
                        apiModel.fetchMore();
                    }
                }
            };

            recyclerView.addOnScrollListener(endlessRecyclerViewScrollListener);
        }

        if (swipeConfig != null) {
            SwipeableTouchListener simpleItemTouchCallback = new SwipeableTouchListener(0, swipeConfig.getSwipeDir(), swipeConfig);
            ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
            mItemTouchHelper.attachToRecyclerView(recyclerView);
        }

        // Starts the streams now if the view is attached; otherwise the guard in subscribe returns
        // early and onAttachedToWindow calls it again.
        subscribe();

    }


    /**
     * Requests data only when an api model is set, the view is attached and it is not in edit
     * mode; otherwise the call does nothing.
     */
    public void fetch() {
        if (mApiModel != null
                && ViewCompat.isAttachedToWindow(this)
                && !isInEditMode()) {
            mApiModel.fetch();

        }
    }

    private void subscribe() {

        // Without an api model there is nothing to observe, and while detached the streams would
        // update a view that is not shown; onAttachedToWindow calls back in once the view is
        // attached.
        if (mApiModel == null
                || !ViewCompat.isAttachedToWindow(this)
                || isInEditMode()) return;


        // Clearing first stops repeated calls, such as init while attached followed by later
        // attach cycles, from stacking duplicate subscriptions that would apply each update more
        // than once.
        this.compositeSubscription.clear();


        // Receives single-row changes published under this provider's adapter key and applies them
        // to the matching row.
        compositeSubscription.add(
                MainController.getInstance()
                        .observe(mViewProvider.getAdapterUniqueKey())
                        .subscribe(new Action1<InternalDeliveryContainer>() {
                            @Override
                            public void call(InternalDeliveryContainer internalDeliveryContainer) {
                                Log.i(TorvevexRecyclerView.class.getSimpleName(), "doOnObserve onNext called TargetAdapter:" + internalDeliveryContainer.getTargetAdapter() + " curAdapterKey:" + mViewProvider.getAdapterUniqueKey());

                                // The adapter looks up the row item; a negative result means the
                                // row is not in this list, and the update is ignored.
                                int position = recyclerAdapter
                                        .getModelPositionByRowItem(internalDeliveryContainer.getRowItem());

                                Log.i(RecyclerAdapter.class.getSimpleName(), "observer called position:" + position);
                                if (position < 0)
                                    return;

                                // A row flagged as removed is deleted from the adapter; any other
                                // delivered row replaces the row at the position found.
                                if (internalDeliveryContainer.getRowItem().isRemoved()) {
                                    Log.i(RecyclerAdapter.class.getSimpleName(), "observer called isRemoved position:" + position);
                                    recyclerAdapter.removeModelByPosition(position);

                                } else {
                                    Log.i(RecyclerAdapter.class.getSimpleName(), "observer called isNotRemoved position:" + position);
                                    recyclerAdapter.updateModelByPosition(position, internalDeliveryContainer.getRowItem());
                                }

                            }
                        }));

        // Pages of rows: the source runs on the io scheduler and results are delivered on the main
        // thread, because the handler touches views.
        compositeSubscription.add(mApiModel.observe()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        mApiModel.fetch();
                    }
                })
                .subscribe(new Action1<ResponseModel>() {
                    @Override
                    public void call(ResponseModel responseModel) {
                        Log.i(TorvevexRecyclerView.class.getSimpleName(), "ApiModel.observe models size:" + responseModel.getRowItems().size());
                        // The response config is passed along with the rows; how the adapter
                        // merges them is up to the adapter.
                        recyclerAdapter.addnewModels(responseModel.getConfig(), responseModel.getArrayRowItems());

                        if (torvevexRecyclerViewListener != null) {
                            torvevexRecyclerViewListener.recyclerViewResponse(responseModel);
                        }

                        // Header and footer are rebound only when the response's call type asks
                        // for it and the matching view has been set.
                        if (responseModel.getConfig().getCallApiType().isBindHeader() &&
                                headerView != null) {
                            headerView.bind(responseModel.getHeadermodel());
                        }
                        if (responseModel.getConfig().getCallApiType().isBindFooter() &&
                                footerView != null) {
                            footerView.bind(responseModel.getFootermodel());
                        }
                    }
                }));

        // Status stream: every status re-enables pull-to-refresh unless the permanent flag is set,
        // which undoes an earlier disablePullToRefresh.
        compositeSubscription.add(mApiModel.observeStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ApiModelAbstract.ApiModelStatus>() {
                    @Override
                    public void call(ApiModelAbstract.ApiModelStatus apiModelStatus) {
                        Log.e(TorvevexRecyclerView.class.getSimpleName(), "onNext: models status:" + apiModelStatus.name());
                        if (torvevexRecyclerViewListener != null) {
                            torvevexRecyclerViewListener.recyclerViewStatus(apiModelStatus);
                        }

                        if (!disablePullToRefreshPremanently) {
                            swipeRefreshLayout.setEnabled(true);
                        }
                        // LOADING shows the spinner, while ERROR only hides it and leaves the
                        // visibility of the list and the empty view as it was.
                        switch (apiModelStatus) {

                            // EMPTY and IDLE also show or hide emptyView when one is set.
                            case EMPTY:
                                hideProgressBar();
                                recyclerView.setVisibility(GONE);
                                emptyLayout.setVisibility(VISIBLE);
                                if (emptyView != null) {
                                    emptyView.setVisibility(VISIBLE);
                                }
                                break;
                            case LOADING:
                                showProgressBar();
                                break;
                            case IDLE:
                                hideProgressBar();
                                recyclerView.setVisibility(VISIBLE);
                                emptyLayout.setVisibility(GONE);
                                if (emptyView != null) {
                                    emptyView.setVisibility(GONE);
                                }
                                break;
                            case ERROR:
                                hideProgressBar();
                                break;

                        }
                    }
                }));

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resubscribing on attach also triggers a fetch through doOnSubscribe.
        subscribe();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops all subscriptions so no updates reach the view while it is detached; the holder
        // stays usable for the next attach.
        this.compositeSubscription.clear();
    }

    public void setHeaderView(BindableView headerView) {
        this.headerView = headerView;
        // Adds the view only when it has no parent, so a view already placed in a layout is stored
        // for binding but not moved.
        if (headerView.getParent() == null) {
            headerLayout.addView(this.headerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    public void setFooterView(BindableView footerView) {
        this.footerView = footerView;
        if (footerView.getParent() == null) {
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, the same as in setHeaderView.
            footerLayout.addView(this.footerView, new FrameLayout.LayoutParams(-1, -2));
        }
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        if (emptyView.getParent() == null) {
            // Fills emptyLayout in both directions.
            emptyLayout.addView(this.emptyView, new FrameLayout.LayoutParams(-1, -1));
        }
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
     * Pull-to-refresh reloads from the api model and resets pagination, so load-more starts again
     * from its initial state.
     */
    @Override
    public void onRefresh() {
            mApiModel.fetch();
        if (endlessRecyclerViewScrollListener != null) {
            endlessRecyclerViewScrollListener.resetState();
        }
    }

    /**
     * Shows the empty view whatever the status and stops the spinner; it expects setEmptyView to
     * have been called first.
     */
    public void showEmptyView(){
        emptyLayout.setVisibility(VISIBLE);
        emptyView.setVisibility(VISIBLE);
        swipeRefreshLayout.setRefreshing(false);
    }

    public void disablePullToRefresh(){
        // Pull-to-refresh stays off only until the next status update re-enables it; use
        // setDisablePullToRefreshPermanently to keep it off.
        swipeRefreshLayout.setEnabled(false);
    }

    /**
     * Sets the flag read by the status stream and applies it right away.
     */
    public void setDisablePullToRefreshPermanently(boolean disablePullToRefresh){
        this.disablePullToRefreshPremanently = disablePullToRefresh;
        swipeRefreshLayout.setEnabled(!this.disablePullToRefreshPremanently);
    }

    public boolean isShowingProgressBar() {
        // Reports the spinner state, which is on from construction until the first status that
        // hides it.
        return swipeRefreshLayout.isRefreshing();
    }

    /**
     * The overlay and the spinner are always switched together, here and in hideProgressBar.
     */
    public void showProgressBar() {
        preventClickLayout.setVisibility(VISIBLE);
        swipeRefreshLayout.setRefreshing(true);
    }

    public void hideProgressBar() {
        preventClickLayout.setVisibility(GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        // The value is only stored; it takes effect at the next init and does not change a list
        // that is already set up.
        this.layoutManager = layoutManager;
    }

    public RecyclerAdapter<MODEL> getRecyclerAdapter() {
        return recyclerAdapter;
    }
}
