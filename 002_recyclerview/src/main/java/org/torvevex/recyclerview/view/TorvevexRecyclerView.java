/*
 * Wraps a RecyclerView, an optional SwipeRefreshLayout and header, footer and empty-view slots in
 * a RelativeLayout, and wires them to an ApiModelAbstract that supplies the data. The constructors
 * inflate one of two layouts and find the child views. The public init(apiModel, viewProvider,
 * ...) must then be called to install the layout manager, the adapter, and optional pagination and
 * swipe handling before subscribe() connects the streams. Three subscriptions share one
 * CompositeDisposable: row add, update and remove events from MainController keyed by the
 * provider's adapter key, page responses from the model, and status changes that drive the
 * progress indicator and empty view. They exist only while the view is attached to a window, being
 * recreated on attach and cleared on detach.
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
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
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
 * MODEL is the row model type handed to ViewProvider and RecyclerAdapter; implementing
 * OnRefreshListener lets the SwipeRefreshLayout call onRefresh on this view directly.
 */
public class TorvevexRecyclerView<MODEL extends Model> extends RelativeLayout implements
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Null until the public init runs; fetch and subscribe do nothing while it is null.
     */
    private ApiModelAbstract mApiModel;

    private ViewProvider<MODEL> mViewProvider;

    /**
     * Made visible by showProgressBar and hidden by hideProgressBar, so it tracks the loading
     * state.
     */
    private FrameLayout prevent_click_view;

    /**
     * Containers from the inflated layout; setHeaderView, setFooterView and setEmptyView place the
     * caller's views inside them.
     */
    private FrameLayout headerLayout;
    private FrameLayout footerLayout;
    private FrameLayout emptyLayout;

    /**
     * Kept so the response handler can bind the header and footer models; binding is skipped while
     * these are null.
     */
    private BindableView headerView;
    private BindableView footerView;
    private View emptyView;

    private RecyclerView recyclerView;

    /**
     * Stays null when the layout without swipe refresh is inflated; every use is guarded by
     * hasSwipeRefreshLayout rather than a null check, so the flag and this field must stay in
     * step.
     */
    private
    @Nullable
    SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerAdapter<MODEL> recyclerAdapter;
    private RecyclerView.LayoutManager layoutManager;

    private boolean hasSwipeRefreshLayout;//true when inflated from XML unless app:hasSwipeRefresh="false" is set; false when created without attributes
    /**
     * When true, status updates stop re-enabling the SwipeRefreshLayout.
     */
    private boolean disablePullToRefreshPremanently;

    private TorvevexRecyclerViewListener torvevexRecyclerViewListener;

    /**
     * Non-null only when init ran with usePagination; its state is reset on refresh so paging
     * starts again.
     */
    private EndlessRecyclerViewScrollListener endlessRecyclerViewScrollListener;

    /**
     * Cleared rather than disposed on detach, so the same container can take new subscriptions
     * when the view is attached again.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * With no attributes, hasSwipeRefreshLayout keeps its false default and the layout without
     * swipe refresh is inflated.
     */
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

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TorvevexRecyclerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Starts in the refreshing state so the indicator shows before the first status arrives; the
     * status handler turns it off.
     */
    private void initSwipeRefreshLayout(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.recycler_view_swipe_refresh);
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.green, R.color.dark_grey, R.color.white, R.color.red);
    }

    /**
     * The TypedArray from obtainStyledAttributes must be recycled once read.
     */
    private void getAttributeSwipeRefresh(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TorvevexRecyclerView);
        hasSwipeRefreshLayout = a.getBoolean(R.styleable.TorvevexRecyclerView_hasSwipeRefresh, true);//default=true
        a.recycle();
    }

    /**
     * Inflating with this as the root attaches the layout to this view, so findViewById on the
     * returned view finds the children. In the layout editor it returns right after inflation,
     * leaving every child field null, so the preview renders without the runtime setup.
     */
    private void init(Context context, @Nullable AttributeSet attrs) {
        if (attrs != null) {
            getAttributeSwipeRefresh(context, attrs);
        }
        LayoutInflater inflate = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflate.inflate(hasSwipeRefreshLayout ? R.layout.torvevex_recycler_view :
                R.layout.torvevex_recycler_view_without_swipe_layout, this);
        if (isInEditMode()) {
            return;
        }
        prevent_click_view = (FrameLayout) view.findViewById(R.id.prevent_click_view);

        headerLayout = (FrameLayout) view.findViewById(R.id.recycler_view_header_layout);
        footerLayout = (FrameLayout) view.findViewById(R.id.recycler_view_footer_layout);
        emptyLayout = (FrameLayout) view.findViewById(R.id.recycler_view_emptyview_layout);

        if (hasSwipeRefreshLayout) {
            initSwipeRefreshLayout(view);
        }
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size; the
        // cache keeps up to 10 off-screen item views for rebinding without the adapter.
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_recyclerview);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(10);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    }

    /**
     * Shorthand for the full init with no swipe handling and no pagination.
     */
    public void init(ApiModelAbstract apiModel, ViewProvider<MODEL> viewProvider) {
        init(apiModel, viewProvider, null, false);
    }

    /**
     * Must run after construction and before data can show; it creates a fresh adapter each time,
     * so rows held by an earlier adapter are dropped.
     */
    public void init(final ApiModelAbstract apiModel, ViewProvider<MODEL> viewProvider, SwipeConfig swipeConfig, boolean usePagination) {

        this.mApiModel = apiModel;
        this.mViewProvider = viewProvider;

        // Sets up the shared controller before subscribe() reaches it through
        // MainController.getInstance().
        MainController.init();

        // When the model asks for a refresh, the endless scroll listener is reset so loading more
        // starts from its initial state again.
        apiModel.setApiModelActions(new ApiModelActions() {
            @Override
            public void refreshRequested() {
                if (null != endlessRecyclerViewScrollListener) {
                    endlessRecyclerViewScrollListener.resetState();
                }
            }
        });

        // A manager given earlier through setLayoutManager is kept; otherwise the list is a
        // vertical LinearLayoutManager.
        if (layoutManager == null) {
            layoutManager = new LinearLayoutManager(getContext());
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerAdapter = new RecyclerAdapter<>(getContext(), mViewProvider);
        recyclerView.setAdapter(recyclerAdapter);

        // Scrolling near the end calls onLoadMore, which skips fetchMore while a fetch is running,
        // so repeated scroll callbacks do not start overlapping requests.
        if (usePagination) {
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
        // Drag directions of 0 turn off drag-to-reorder; only the swipe directions from the config
        // apply, and the SwipeRefreshLayout handed over may be null.
        if (swipeConfig != null) {
            SwipeableTouchListener simpleItemTouchCallback =
                    new SwipeableTouchListener(0, swipeConfig.getSwipeDir(), swipeConfig, swipeRefreshLayout);
            final ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
            mItemTouchHelper.attachToRecyclerView(recyclerView);
        }
        // Covers the case where the view was already attached before init; if it is not yet
        // attached, onAttachedToWindow subscribes later.
        subscribe();
    }

    /**
     * Ignored silently unless init has run, the view is attached and it is not in the layout
     * editor.
     */
    public void fetch() {
        if (mApiModel != null && ViewCompat.isAttachedToWindow(this) && !isInEditMode()) {
            mApiModel.fetch();
        }
    }

    /**
     * Clearing first means a second call, as when init follows attach or attach follows init,
     * replaces the subscriptions instead of doubling them.
     */
    private void subscribe() {
        if (mApiModel != null && ViewCompat.isAttachedToWindow(this) && !isInEditMode()) {

            compositeDisposable.clear();

            // Row events for this adapter's key: an added row is inserted at its given position;
            // otherwise its current position is looked up, a negative result means the row is not
            // in this adapter and the event is ignored, and a row flagged removed is deleted while
            // any other row is updated in place.
            compositeDisposable.add(MainController.getInstance().observe(mViewProvider.getAdapterUniqueKey()).
                    subscribe(new io.reactivex.functions.Consumer<InternalDeliveryContainer>() {
                        @Override
                        public void accept(@NonNull InternalDeliveryContainer internalDeliveryContainer) throws Exception {
                            Log.i("TorvevexRecyclerView", "doOnObserve onNext called " +
                                    "TargetAdapter:" + internalDeliveryContainer.getTargetAdapter() +
                                    " curAdapterKey:" + mViewProvider.getAdapterUniqueKey());
                            if (internalDeliveryContainer.isAdded()) {
                                recyclerAdapter.addNewModelToPosition(internalDeliveryContainer.getRowItem(), internalDeliveryContainer.getPosition());
                            } else {
                                int position = recyclerAdapter.getModelPositionByRowItem(internalDeliveryContainer.getRowItem());
                                Log.i("RecyclerAdapter", "observer called position:" + position);
                                if (position < 0) {
                                    return;
                                }
                                if (internalDeliveryContainer.getRowItem().isRemoved()) {
                                    Log.i("RecyclerAdapter", "observer called isRemoved position:" + position);
                                    recyclerAdapter.removeModelByPosition(position);
                                } else {
                                    Log.i("RecyclerAdapter", "observer called isNotRemoved position:" + position);
                                    recyclerAdapter.updateModelByPosition(position, internalDeliveryContainer.getRowItem());
                                }
                            }
                        }
                    }));
            // Work runs on the io scheduler and results arrive on the main thread, where the
            // adapter and views may be touched. The doOnSubscribe step starts a fetch as soon as
            // the stream is subscribed, so every attach reloads data.
            compositeDisposable.add(mApiModel.observe()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new io.reactivex.functions.Consumer<Subscription>() {
                        @Override
                        public void accept(@NonNull Subscription subscription) throws Exception {
                            mApiModel.fetch();
                        }
                    })
                    .subscribe(new io.reactivex.functions.Consumer<ResponseModel>() {
                        @Override
                        public void accept(@io.reactivex.annotations.NonNull ResponseModel responseModel) throws Exception {
                            Log.i("TorvevexRecyclerView", "ApiModel.observe models size:" + responseModel.getRowItems().size());
                            recyclerAdapter.addNewModels(responseModel.getConfig(), responseModel.getArrayRowItems());
                            if (torvevexRecyclerViewListener != null) {
                                torvevexRecyclerViewListener.recyclerViewResponse(responseModel);
                            }

                            // Header and footer are bound only when the response's call type asks
                            // for it and the matching view has been set.
                            if (responseModel.getConfig().getCallApiType().isBindHeader() && headerView != null) {
                                headerView.bind(responseModel.getHeadermodel());
                            }

                            if (responseModel.getConfig().getCallApiType().isBindFooter() && footerView != null) {
                                footerView.bind(responseModel.getFootermodel());
                            }
                        }
                    }));

            // All handling sits in doOnNext and the stream ends in a bare subscribe(). Every
            // status re-enables pull-to-refresh unless it is permanently disabled, which undoes an
            // earlier disablePullToRefresh.
            compositeDisposable.add(mApiModel.observeStatus()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new io.reactivex.functions.Consumer<ApiModelAbstract.ApiModelStatus>() {
                        @Override
                        public void accept(@io.reactivex.annotations.NonNull ApiModelAbstract.ApiModelStatus apiModelStatus) throws Exception {
                            Log.e("TorvevexRecyclerView", "onNext: models status:" + apiModelStatus.name());

                            if (torvevexRecyclerViewListener != null) {
                                torvevexRecyclerViewListener.recyclerViewStatus(apiModelStatus);
                            }

                            if (!disablePullToRefreshPremanently && hasSwipeRefreshLayout) {
                                swipeRefreshLayout.setEnabled(true);
                            }

                            // EMPTY hides the list and shows the empty container; LOADING only
                            // shows the progress indicator; IDLE shows the list and hides the
                            // empty container; ERROR only hides the progress indicator and leaves
                            // visibility as it was.
                            switch (apiModelStatus) {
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
                    })
                    .subscribe());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resubscribing also refetches, through the doOnSubscribe step of the model stream.
        subscribe();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends all three subscriptions so nothing updates this view while it is detached.
        compositeDisposable.clear();
    }

    /**
     * The view is added only when it has no parent; one already inside a parent is just recorded
     * for binding, since addView throws IllegalStateException for a view that has a parent.
     */
    public void setHeaderView(BindableView headerView) {
        this.headerView = headerView;
        if (headerView.getParent() == null) {
            headerLayout.addView(this.headerView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    public void setFooterView(BindableView footerView) {
        this.footerView = footerView;
        if (footerView.getParent() == null) {
            footerLayout.addView(this.footerView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Fills the whole empty container, unlike the header and footer, which wrap their content
     * height.
     */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        if (emptyView.getParent() == null) {
            emptyLayout.addView(this.emptyView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * inflate with a root and no attach flag attaches and returns the root, so emptyView becomes
     * emptyLayout itself rather than the inflated child; the earlier contents are removed first.
     */
    public void setEmptyView(@LayoutRes int resource) {
        emptyLayout.removeAllViews();
        this.emptyView = LayoutInflater.from(getContext()).inflate(resource, emptyLayout);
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

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads from the model and resets pagination so the next scroll to the
        // end starts over.
        mApiModel.fetch();

        if (null != endlessRecyclerViewScrollListener) {
            endlessRecyclerViewScrollListener.resetState();
        }
    }

    /**
     * Expects an empty view to have been set beforehand, because emptyView is dereferenced without
     * a check.
     */
    public void showEmptyView() {
        emptyLayout.setVisibility(VISIBLE);
        emptyView.setVisibility(VISIBLE);
        if (hasSwipeRefreshLayout) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Only temporary: the next status update turns it back on unless the permanent flag is set.
     */
    public void disablePullToRefresh() {
        if (hasSwipeRefreshLayout) {
            swipeRefreshLayout.setEnabled(false);
        }
    }

    /**
     * Stores the flag for the status handler and applies it right away when a SwipeRefreshLayout
     * exists.
     */
    public void setDisablePullToRefreshPermanently(boolean disablePullToRefreshPermanently) {
        this.disablePullToRefreshPremanently = disablePullToRefreshPermanently;
        if (hasSwipeRefreshLayout) {
            swipeRefreshLayout.setEnabled(!disablePullToRefreshPermanently);
        }
    }

    /**
     * Reports false whenever there is no SwipeRefreshLayout, even while the overlay shows loading.
     */
    public boolean isShowingProgressBar() {
        boolean result = false;
        if (hasSwipeRefreshLayout) {
            result = swipeRefreshLayout.isRefreshing();
        }

        return result;
    }

    /**
     * Called by the status handler on LOADING; it shows the overlay and, when present, the swipe
     * indicator.
     */
    public void showProgressBar() {
        prevent_click_view.setVisibility(VISIBLE);
        if (hasSwipeRefreshLayout) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    /**
     * Called by the status handler on EMPTY, IDLE and ERROR.
     */
    public void hideProgressBar() {
        prevent_click_view.setVisibility(GONE);
        if (hasSwipeRefreshLayout) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Null until init or setLayoutManager has set one.
     */
    public RecyclerView.LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * If you call this method, you can set your custom (and not pre-defined) LayoutManager.
     * It only takes effect when called before init.
     */
    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Null until init creates the adapter, and replaced on every later init call.
     */
    public RecyclerAdapter<MODEL> getRecyclerAdapter() {
        return recyclerAdapter;
    }
}
