/*
 * Wraps a RecyclerView in a swipe-to-refresh container with header, footer and empty-view slots,
 * and drives it from an ApiModelAbstract through RxJava subscriptions. Callers first pass the api
 * model to init(apiModel, ...), which builds the RecyclerAdapter and can add end-of-list paging
 * and swipe-to-dismiss. fetchAndRefresh then starts a fetch and subscribes to the model's data and
 * status streams, which are delivered on the main thread. Data updates feed the adapter and bind
 * the header and footer, while status updates switch between the list and the empty layout and
 * show or hide the spinner and overlay. Subscriptions start on attach and are cleared on detach.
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

public class TorvevexRecyclerView<MODEL extends Model, VIEWMODEL extends ViewModel<MODEL>, HEADERMODEL extends Model, FOOTERMODEL extends Model>
    extends RelativeLayout
    implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Overlay layout made visible by showProgressBar and hidden by hideProgressBar, so it covers
     * the list only while loading is shown.
     */
    private FrameLayout preventClickLayout;
    private FrameLayout headerLayout;
    private FrameLayout footerLayout;
    private FrameLayout emptyLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private RecyclerAdapter<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> recyclerAdapter;

    private LinearLayoutManager linearLayoutManager;

    private ApiModelAbstract<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> mApiModel;

    /**
     * While true, every onAttachedToWindow calls fetchAndRefresh. Set it to false before attaching
     * to start fetching manually.
     */
    private boolean fetchByAttachingView = true;
    /**
     * When set, status updates no longer re-enable the pull gesture, and showProgressBar no longer
     * starts the spinner.
     */
    private boolean disablePullToRefreshPremanently;

    /**
     * Holds the data and status subscriptions. It is only ever cleared, never unsubscribed,
     * because RxJava's clear() keeps the composite usable for the next fetchAndRefresh, while
     * unsubscribe() would cancel anything added later.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    private BindableView<HEADERMODEL> headerView;
    private BindableView<FOOTERMODEL> footerView;

    /**
     * All four constructors end in the no-argument init(), so the child views exist as soon as the
     * object is built.
     */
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
     * Inflating with this as the root attaches the layout's children directly to this
     * RelativeLayout. In the layout editor the method returns before the lookups, so every view
     * field stays null there.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.torvevex_recycler_view, this);
        if (isInEditMode()) {
            return;
        }

        preventClickLayout = (FrameLayout) view.findViewById(R.id.prevent_click_view);
        headerLayout = (FrameLayout) view.findViewById(R.id.recycler_view_header_layout);
        footerLayout = (FrameLayout) view.findViewById(R.id.recycler_view_footer_layout);
        emptyLayout = (FrameLayout) view.findViewById(R.id.recycler_view_emptyview_layout);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.recycler_view_swipe_refresh);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_recyclerview);
        // The spinner shows from construction until a status other than LOADING arrives or
        // hideProgressBar runs.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(new int[]{
                R.color.torvevex_green,
                R.color.torvevex_text,
                R.color.torvevex_white,
                R.color.torvevex_red});

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setHasFixedSize(true);

        recyclerView.setItemViewCacheSize(10);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // The pagination listener and the swipe callbacks both query this manager. Its
        // LinearLayoutManager type is also what DividerItemDecoration requires.
        linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * Defaults to no swipe-to-dismiss and no pagination.
     */
    public void init(final ApiModelAbstract<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> apiModel){
        init(apiModel, false, false);
    }

    /**
     * Must run before fetchAndRefresh or onRefresh, since both read mApiModel, and the callbacks
     * read recyclerAdapter. Each call builds a fresh adapter and adds further listeners rather
     * than replacing earlier ones.
     */
    public void init(final ApiModelAbstract<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> apiModel, boolean refreshable, boolean usePagination) {
        mApiModel = apiModel;
        recyclerAdapter = new RecyclerAdapter<>(getContext(), mApiModel);
        recyclerView.setAdapter(recyclerAdapter);

        if (usePagination) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
                int visibleItemCount;
                int totalItemCount;
                int pastVisiblesItems;

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Only downward scrolls are checked. Skipping while the model reports a fetch
                    // in progress keeps repeated scroll events from firing fetchMore again.
                    if (dy > 0) { //check for scroll down
                        if (apiModel.isFetching()) {
                            return;
                        }

                        visibleItemCount = linearLayoutManager.getChildCount();
                        totalItemCount = linearLayoutManager.getItemCount();
                        pastVisiblesItems = linearLayoutManager.findFirstCompletelyVisibleItemPosition();

                        // Triggers when the visible span reaches the end. For example, 5 children
                        // with the first fully visible row at 15 and 20 items total gives 5 + 15 =
                        // 20 >= 20, so fetchMore is called.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            Log.v("addOnScrollListener", "Last Item!!!");
                            apiModel.fetchMore();
                        }
                    }
                }
            });
        }

        // This flag turns on swipe-to-dismiss of rows. The pull-to-refresh listener is wired in
        // the no-argument init() regardless.
        if (refreshable) {
            SwipeableRecyclerViewTouchListener swipeTouchListener =
                    new SwipeableRecyclerViewTouchListener(recyclerView,
                            new SwipeableRecyclerViewTouchListener.SwipeListener() {
                                @Override
                                public boolean canSwipeLeft(int position) {
                                    // Header-section rows cannot be swiped in either direction;
                                    // every other row can.
                                    return !(recyclerAdapter.getModels().get(position).isHeaderSection());
                                }

                                @Override
                                public boolean canSwipeRight(int position) {
                                    return !(recyclerAdapter.getModels().get(position).isHeaderSection());
                                }

                                @Override
                                public void onDismissedBySwipeLeft(RecyclerView recyclerView, int[] reverseSortedPositions) {
                                    // Positions arrive in descending order, so removing one model
                                    // does not shift the indices still to be removed. Each row's
                                    // view is told it was swiped before its model is dropped.
                                    for (int position : reverseSortedPositions) {
                                        ViewModel viewModel = (ViewModel) linearLayoutManager.findViewByPosition(position);
                                        viewModel.swipedToLeft();
                                        recyclerAdapter.getModels().remove(position);
                                        recyclerAdapter.notifyItemRemoved(position);
                                    }
                                    // After the per-row removal notices, every remaining row is
                                    // rebound as well.
                                    recyclerAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onDismissedBySwipeRight(RecyclerView recyclerView, int[] reverseSortedPositions) {
                                    // Mirrors the left-swipe handler, calling swipedToRight
                                    // instead.
                                    for (int position : reverseSortedPositions) {
                                        ViewModel viewModel = (ViewModel) linearLayoutManager.findViewByPosition(position);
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
     * Clearing first drops the previous pair of subscriptions, so repeated calls do not stack
     * observers. The work is subscribed on the io scheduler and delivered on the main thread,
     * because the callbacks touch views.
     */
    public void fetchAndRefresh() {
        compositeSubscription.clear();
        mApiModel.fetch();
        compositeSubscription.add(mApiModel.observe()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>>() {
                    @Override
                    public void call(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> responseModel) {
                        Log.i("TorvevexRecyclerView", "ApiModel.observe models size:"+responseModel.getModels().size() + " getCurrentSize:" + responseModel.getCurrentSize());
                        // The header and footer are bound only if they were set through
                        // setHeaderView or setFooterView before this emission arrives.
                        recyclerAdapter.addModels(responseModel.getModels(), responseModel.getCurrentSize());
                        if(headerView != null)
                            headerView.bind(responseModel.getHeadermodel());
                        if(footerView != null)
                            footerView.bind(responseModel.getFootermodel());
                    }
                }));

        compositeSubscription.add(mApiModel.observeStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ApiModelAbstract.ApiModelStatus>() {
                    @Override
                    public void call(ApiModelAbstract.ApiModelStatus apiModelStatus) {
                        Log.e("TorvevexRecyclerView", "onNext: models status:" + apiModelStatus.name());
                        // Every status re-enables pull-to-refresh unless it was disabled
                        // permanently, so a disablePullToRefresh call only holds until the next
                        // status arrives.
                        if (!disablePullToRefreshPremanently)
                            swipeRefreshLayout.setEnabled(true);
                        // EMPTY swaps the list for the empty layout; any other status shows the
                        // list and hides the empty layout.
                        if (apiModelStatus == ApiModelAbstract.ApiModelStatus.EMPTY) {
                            recyclerView.setVisibility(GONE);
                            emptyLayout.setVisibility(VISIBLE);
                        } else {
                            recyclerView.setVisibility(VISIBLE);
                            emptyLayout.setVisibility(GONE);
                        }
                        // LOADING shows the spinner and overlay; every other status hides both.
                        if(apiModelStatus == ApiModelAbstract.ApiModelStatus.LOADING){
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

        // In the layout editor nothing is fetched, because init() left the views and model unset
        // there.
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

        // Clearing on detach stops status and data callbacks from touching views that are off
        // screen. A later re-attach subscribes and fetches again.
        unsubscribe();
    }

    public void unsubscribe(){
        compositeSubscription.clear();
    }

    public void setFetchByAttachingView(boolean fetchByAttachingView) {
        this.fetchByAttachingView = fetchByAttachingView;
    }

    /**
     * Adds the view to headerLayout without removing earlier children, unlike setEmptyView, while
     * only the most recent view is bound on data updates.
     */
    public void setHeaderView(BindableView<HEADERMODEL> headerView) {
        this.headerView = headerView;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        this.headerView.setLayoutParams(layoutParams);
        headerLayout.addView(this.headerView);
    }

    /**
     * Same as setHeaderView, but for the footer slot and footer model.
     */
    public void setFooterView(BindableView<FOOTERMODEL> footerView) {
        this.footerView = footerView;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        this.footerView.setLayoutParams(layoutParams);
        footerLayout.addView(this.footerView);
    }

    /**
     * Replaces whatever empty view was there, so only one is ever shown.
     */
    public void setEmptyView(View emptyView) {
        emptyLayout.removeAllViews();
        emptyLayout.addView(emptyView);
    }

    /**
     * Adds to any existing decorations instead of replacing them.
     */
    public void setItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
        recyclerView.addItemDecoration(itemDecoration);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Only triggers a fetch. The results reach the UI through the subscriptions from
     * fetchAndRefresh, so nothing updates if those are not active.
     */
    public void onRefresh() {
        mApiModel.fetch();
    }

    /**
     * Unlike the EMPTY status path, this does not hide the RecyclerView.
     */
    public void showEmptyView() {
        emptyLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setRefreshing(false);
    }

    public void disablePullToRefresh() {
        swipeRefreshLayout.setEnabled(false);
    }

    /**
     * Also suppresses the spinner in showProgressBar; status updates no longer re-enable the
     * gesture.
     */
    public void setDisablePullToRefreshPermanently(boolean disable) {
        disablePullToRefreshPremanently = disable;
        swipeRefreshLayout.setEnabled(!disable);
    }

    /**
     * Reports only the swipe spinner, not the overlay. When pull-to-refresh is permanently
     * disabled, showProgressBar never starts the spinner, so this can be false while the overlay
     * is up.
     */
    public boolean isShowingProgressBar() {
        return swipeRefreshLayout.isRefreshing();
    }

    public void showProgressBar() {
        preventClickLayout.setVisibility(View.VISIBLE);
        if (!disablePullToRefreshPremanently) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    /**
     * Stops the spinner even when it was started by a user's pull rather than by showProgressBar.
     */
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
