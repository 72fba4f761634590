/*
 * Hosts a RecyclerView with optional swipe-to-refresh, header, footer and empty views, and drives
 * them from an ApiModelAbstract. The public init builds the adapter, optional pagination and swipe
 * handling, then subscribes. Subscriptions are made only while the view is attached, are held in
 * one CompositeDisposable, are cleared on detach and are rebuilt on attach. Three streams feed the
 * view: row changes from MainController for this adapter's key, responses from the api model for
 * the adapter, header and footer, and statuses that switch the spinner, list and empty view.
 * Scrolling near the end asks the model for the next page through fetchMore.
 */
package org.torvevex.recyclerview.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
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

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Subscription;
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

/**
 * This TorvevexRecyclerView has recyclerView, swipetorefreshlayout, headerView, footerView, emptyview, progressBar(loader)
 */

public class TorvevexRecyclerView<MODEL extends Model> extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Overlay shown with the spinner during LOADING and hidden for the other statuses.
     */
    private FrameLayout preventClickLayout;
    private FrameLayout headerLayout;
    private FrameLayout footerLayout;
    private FrameLayout emptyLayout;

    private RecyclerView recyclerView;
    /**
     * Null when neither the caller nor the inflated layout supplies one; the methods below check
     * it before use.
     */
    @Nullable private SwipeRefreshLayout swipeRefreshLayout;

    private BindableView headerView;
    private BindableView footerView;
    private View emptyView;

    private RecyclerAdapter<MODEL> recyclerAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private ViewProvider<MODEL> mViewProvider;


    private TorvevexRecyclerViewListener torvevexRecyclerViewListener;
    private EndlessRecyclerViewScrollListener endlessRecyclerViewScrollListener;


    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Read from the hasSwipeRefresh attribute (default true) only when attributes are given; a
     * view built in code without attributes keeps false and inflates the layout without swipe
     * refresh.
     */
    private boolean hasSwipeRefreshLayout;
    /**
     * When true, incoming statuses no longer re-enable pull-to-refresh.
     */
    private boolean disablePullToRefreshPremanently;
    /**
     * A page the scroll listener asked for while a call was running; asked for again at IDLE.
     */
    private boolean loadMoreSkipped;
    /**
     * Set by the public init; fetch and subscribe do nothing while it is null.
     */
    private ApiModelAbstract mApiModel;

    public TorvevexRecyclerView(Context context) {
        super(context);
        init(context, null);
    }


    public TorvevexRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TorvevexRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public TorvevexRecyclerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void initSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        // Without a passed layout, this view's own recycler_view_swipe_refresh is used; if it has
        // none every swipe call below is skipped.
        this.swipeRefreshLayout = (swipeRefreshLayout == null) ?
                findViewById(R.id.recycler_view_swipe_refresh) :
                swipeRefreshLayout;
        if (this.swipeRefreshLayout != null) {
            // Starts in the refreshing state; the first EMPTY, IDLE or ERROR status turns it off
            // through hideProgressBar.
            this.swipeRefreshLayout.setRefreshing(true);
            this.swipeRefreshLayout.setOnRefreshListener(this);
            this.swipeRefreshLayout.setColorSchemeResources(R.color.green,
                    R.color.dark_grey,
                    R.color.white,
                    R.color.red);
        }


    }

    private void getAttributeSwipeRefresh(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TorvevexRecyclerView);
        hasSwipeRefreshLayout = typedArray.getBoolean(R.styleable.TorvevexRecyclerView_hasSwipeRefresh, true);
        // The TypedArray is recycled right after reading, as the framework requires.
        typedArray.recycle();

    }

    private void init(final Context context, @Nullable final AttributeSet attrs) {

        if (attrs != null) {
            getAttributeSwipeRefresh(context, attrs);
        }

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is chosen once here, so a later change to hasSwipeRefreshLayout has no
        // effect.
        final View view = inflater.inflate(hasSwipeRefreshLayout ? R.layout.torvevex_recycler_view : R.layout.torvevex_recycler_view_without_swipe_layout, this);
        // In the layout editor the method returns before the child lookups, so those fields stay
        // null there; fetch and subscribe check isInEditMode for this reason.
        if (isInEditMode()) {
            return;
        }


        preventClickLayout = view.findViewById(R.id.prevent_click_view);

        headerLayout = view.findViewById(R.id.recycler_view_header_layout);
        footerLayout = view.findViewById(R.id.recycler_view_footer_layout);
        emptyLayout = view.findViewById(R.id.recycler_view_emptyview_layout);

        recyclerView = view.findViewById(R.id.recycler_view_recyclerview);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(10);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);


    }

    public void init(ApiModelAbstract apiModels, ViewProvider<MODEL> viewProvider) {
        init(apiModels, viewProvider, null, false);
    }

    public void init(ApiModelAbstract apiModels, ViewProvider<MODEL> viewProvider, SwipeConfig swipeConfig, boolean hasPagination) {
        init(apiModels, viewProvider, swipeConfig, hasPagination, null);
    }

    public void init(final ApiModelAbstract apiModels,
                     final ViewProvider<MODEL> viewProvider,
                     SwipeConfig swipeConfig,
                     boolean hasPagination,
                     SwipeRefreshLayout swipeRefreshLayout) {

        // Order matters: the swipe layout is resolved first because the swipe handler below
        // receives it, and subscribe() runs last, once the adapter and listeners exist. If the
        // view is not attached yet, subscribe() does nothing and onAttachedToWindow subscribes
        // later.
        initSwipeRefreshLayout(swipeRefreshLayout);
        mApiModel = apiModels;
        mViewProvider = viewProvider;
        MainController.init();
        mApiModel.setApiModelActions(new ApiModelActions() {
            @Override
            public void refreshRequested() {
                // Internal refresh request: restart pagination
                if (endlessRecyclerViewScrollListener != null)
                    endlessRecyclerViewScrollListener.resetState();
            }
        });

        // A layout manager set through setLayoutManager before init is used; otherwise a vertical
        // LinearLayoutManager is created.
        if (layoutManager == null)
            layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Set the adapter component
        recyclerAdapter = new RecyclerAdapter<MODEL>(getContext(), mViewProvider);
        recyclerView.setAdapter(recyclerAdapter);

        if (hasPagination) {
            // Retain an instance so that `resetState()` can be called on refresh
            endlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    // page and totalItemsCount are only logged; the start index comes from the
                    // model's own row count.
                    Log.v("onLoadMore", String.format("onLoadMore called " + "page: %1s " + " totalItemsCount: %2s", page, totalItemsCount));
                    // The scroll listener can call this repeatedly near the end of the list;
                    // skipping it while a fetch is running keeps one page request at a time, and
                    // the status IDLE asks again.
                    if (!apiModels.isFetching()) {
                        Log.v("onLoadMore", "Start to fetch more");
                        apiModels.fetchMore();
                    } else {
                        // Remembered so the IDLE status can ask for the page again.
                        loadMoreSkipped = true;
                    }
                }
            };
            // Adds the scroll listener to RecyclerView
            recyclerView.addOnScrollListener(endlessRecyclerViewScrollListener);
        }

        // Swipe actions are wired only when a SwipeConfig is given; its getSwipeDir supplies the
        // directions.
        if (swipeConfig != null) {
            final SwipeableTouchListener simpleItemTouchCallback =
                    new SwipeableTouchListener(0,
                            swipeConfig.getSwipeDir(), swipeConfig, this.swipeRefreshLayout);

            final ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
            mItemTouchHelper.attachToRecyclerView(recyclerView);
        }

        subscribe();
    }

    /**
     * Skipped before init, while detached and in the layout editor; the model itself also ignores
     * it while loading.
     */
    public void fetch() {
        if (mApiModel != null && ViewCompat.isAttachedToWindow(this) && !isInEditMode()) {
            mApiModel.fetch();
        }

    }

    private void subscribe() {
        if (mApiModel != null && ViewCompat.isAttachedToWindow(this) && !isInEditMode()) {
            // Cleared first so that a second call, such as init after an attach, leaves no
            // duplicate subscriptions on the same streams.
            compositeDisposable.clear();
            // Row changes delivered to this adapter
            compositeDisposable.add(MainController
                    .getInstance()
                    .observe(mViewProvider.getAdapterUniqueKey())
                    .subscribe(new Consumer<InternalDeliveryContainer>() {
                        @Override
                        public void accept(@NonNull InternalDeliveryContainer internalDeliveryContainer) throws Exception {
                            Log.i("TorvevexRecyclerView", "doOnObserve onNext called TargetAdapter:" + internalDeliveryContainer.getTargetAdapter() + " curAdapterKey:" + mViewProvider.getAdapterUniqueKey());
                            // New rows go to the position the container gives; other changes look
                            // the row up in this adapter.
                            if (internalDeliveryContainer.isAdded()) {
                                recyclerAdapter.addNewModelToPosition(internalDeliveryContainer.getRowItem(), internalDeliveryContainer.getPosition());
                            } else {
                                int position = recyclerAdapter.getModelPositionByRowItem(internalDeliveryContainer.getRowItem());
                                Log.i("RecyclerAdapter", "observer called position:" + position);
                                // A negative position means the row is not in this adapter, so the
                                // change is dropped.
                                if (position < 0) {
                                    return;
                                }
                                // The model requests to be deleted
                                if (internalDeliveryContainer.getRowItem().isRemoved()) {
                                    Log.i("RecyclerAdapter", "observer called isRemoved position:" + position);
                                    recyclerAdapter.removeModelByPosition(position);
                                }
                                // Otherwise the model is updated in place
                                else {
                                    Log.i("RecyclerAdapter", "observer called isNotRemoved position:" + position);
                                    recyclerAdapter.updateModelByPosition(position, internalDeliveryContainer.getRowItem());
                                }
                            }
                        }
                    })
            );

            compositeDisposable.add(
                    mApiModel
                            .observe()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe(new Consumer<Subscription>() {
                                @Override
                                public void accept(@NonNull Subscription subscription) throws Exception {
                                    mApiModel.fetch();
                                }
                            })
                            .subscribe(new Consumer<ResponseModel>() {
                                @Override
                                public void accept(@NonNull ResponseModel responseModel) throws Exception {
                                    Log.i("TorvevexRecyclerView", "ApiModel.observe models size:" + responseModel.getRowItems().size());
                                    // getConfig is not null here, because the model's passNewValue
                                    // is the only place that emits responses and it fills in a
                                    // missing config.
                                    recyclerAdapter.addNewModels(responseModel.getConfig(), responseModel.getArrayRowItems());
                                    if (torvevexRecyclerViewListener != null)
                                        torvevexRecyclerViewListener.recyclerViewResponse(responseModel);

                                    // Callapi Type for header/footer
                                    if (responseModel.getConfig().getCallApiType().isBindHeader() && headerView != null) {
                                        headerView.bind(responseModel.getHeadermodel());
                                    }

                                    if (responseModel.getConfig().getCallApiType().isBindFooter() && footerView != null) {
                                        footerView.bind(responseModel.getFootermodel());
                                    }
                                }
                            })
            );


            // Subscribe to Apimodels status
            compositeDisposable.add(
                    mApiModel
                            .observeStatus()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(new Consumer<ApiModelAbstract.ApiModelStatus>() {
                                @Override
                                public void accept(@NonNull ApiModelAbstract.ApiModelStatus apiModelStatus) throws Exception {
                                    Log.e("TorvevexRecyclerView", "onNext: models status:" + apiModelStatus.name());
                                    if (torvevexRecyclerViewListener != null)
                                        torvevexRecyclerViewListener.recyclerViewStatus(apiModelStatus);

                                    // Every status re-enables pull-to-refresh unless it was
                                    // disabled permanently.
                                    if (!disablePullToRefreshPremanently && swipeRefreshLayout != null)
                                        swipeRefreshLayout.setEnabled(true);


                                    switch (apiModelStatus) {
                                        // EMPTY hides the list and shows the empty layout; IDLE
                                        // below does the reverse.
                                        case EMPTY:
                                            hideProgressBar();
                                            recyclerView.setVisibility(GONE);
                                            emptyLayout.setVisibility(VISIBLE);
                                            // A list may have no empty view set.
                                            if (emptyView != null)
                                                emptyView.setVisibility(VISIBLE);
                                            break;
                                        case LOADING:
                                            showProgressBar();
                                            break;

                                        case IDLE:
                                            hideProgressBar();
                                            recyclerView.setVisibility(VISIBLE);
                                            emptyLayout.setVisibility(GONE);
                                            if (emptyView != null)
                                                emptyView.setVisibility(GONE);
                                            // A page's rows can reach the list before its call
                                            // ends, with no later scroll to ask for the next one.
                                            if (loadMoreSkipped) {
                                                loadMoreSkipped = false;
                                                // A zero-distance onScrolled call makes the listener
                                                // check the list end again without a real scroll;
                                                // loadMoreSkipped is only set by that listener,
                                                // which exists only with pagination.
                                                endlessRecyclerViewScrollListener.onScrolled(recyclerView, 0, 0);
                                            }
                                            break;
                                        // ERROR only stops the spinner; the list and empty views
                                        // keep their last state.
                                        case ERROR:
                                            hideProgressBar();
                                            break;
                                    }

                                }
                            })
                            .subscribe()
            );
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebuilds the subscriptions after a detach, which also starts a new fetch through the api
        // model subscription.
        subscribe();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // clear() keeps the container usable, unlike dispose(), so onAttachedToWindow can add to
        // it again.
        compositeDisposable.clear(); // remove all observable on detach from window
    }

    public void setHeaderView(BindableView view) {
        this.headerView = view;
        // A view that already has a parent is stored and bound but not added here.
        if (view.getParent() == null)
            headerLayout.addView(headerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public void setFooterView(BindableView view) {
        this.footerView = view;
        if (view.getParent() == null)
            footerLayout.addView(footerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public void setEmptyView(View view) {
        this.emptyView = view;
        // As with the header, an empty view that already has a parent is stored but not added.
        if (view.getParent() == null)
            emptyLayout.addView(emptyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void setEmptyView(@LayoutRes int layout) {
        emptyLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With a root given, inflate attaches the layout and returns emptyLayout itself, so
        // emptyView then refers to the container.
        emptyView = inflater.inflate(layout, emptyLayout);
    }

    public void setItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
        // Each call adds another decoration, and earlier ones stay.
        recyclerView.addItemDecoration(itemDecoration);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setTorvevexRecyclerViewListener(TorvevexRecyclerViewListener torvevexRecyclerViewListener) {
        this.torvevexRecyclerViewListener = torvevexRecyclerViewListener;
    }

    @Override
    public void onRefresh() {
        // Starts over from the default config and resets the page counter; while a call is
        // loading, the fetch is ignored but the counter is still reset.
        mApiModel.fetch();
        if (endlessRecyclerViewScrollListener != null)
            endlessRecyclerViewScrollListener.resetState();
    }

    public void showEmptyView() {
        emptyLayout.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.VISIBLE);
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
    }

    public void disablePullToRefresh() {
        // Lasts only until the next status, which re-enables it unless
        // setDisablePullToRefreshPermanently was used.
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setEnabled(false);
    }

    public void setDisablePullToRefreshPermanently(boolean disablePullToRefresh) {
        disablePullToRefreshPremanently = disablePullToRefresh;
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setEnabled(!disablePullToRefresh);
    }

    public boolean isShowingProgressBar() {
        // Reflects only the swipe spinner; without a swipe layout this is false even while the
        // overlay shows.
        return (swipeRefreshLayout != null) ? swipeRefreshLayout.isRefreshing() : false;

    }

    public void showProgressBar() {
        preventClickLayout.setVisibility(View.VISIBLE);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    public void hideProgressBar() {
        preventClickLayout.setVisibility(View.GONE);
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        // Read only by init, so a manager set after init takes effect at the next init.
        this.layoutManager = layoutManager;
    }

    public RecyclerAdapter<MODEL> getRecyclerAdapter() {
        return recyclerAdapter;
    }
}
