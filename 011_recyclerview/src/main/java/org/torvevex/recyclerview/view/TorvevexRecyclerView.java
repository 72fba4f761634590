/*
 * Wraps a RecyclerView in a pull-to-refresh layout with header, footer, empty and overlay frames,
 * and drives it from an ApiModelAbstract. init(apiModel...) must run first: it installs the layout
 * manager and a new RecyclerAdapter, and can add next-page loading on scroll and swipe-to-dismiss.
 * fetchAndRefresh then subscribes to the model's data and status streams. It pushes lists into the
 * adapter and the header and footer views, and turns status into list or empty-frame visibility
 * and the spinner. Attaching to a window calls it when fetchByAttachingView is set; detaching
 * clears both subscriptions.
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
import org.torvevex.recyclerview.utils.EndlessRecyclerViewScrollListener;
import org.torvevex.recyclerview.utils.SwipeableRecyclerViewTouchListener;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class TorvevexRecyclerView<MODEL extends Model, VIEWMODEL extends ViewModel<MODEL>, HEADERMODEL extends Model, FOOTERMODEL extends Model> extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Overlay frame shown with the spinner while status is LOADING and hidden otherwise.
     */
    private FrameLayout preventClickLayout;
    private FrameLayout headerLayout;
    private FrameLayout footerLayout;
    private FrameLayout emptyLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    //recyclerview need data adapter, so we attach our RecyclerAdapter to it.
    private RecyclerView recyclerView;

    /**
     * When set, bound with each response's header model; while null, header models are ignored.
     */
    private BindableView<HEADERMODEL> headerView;
    private BindableView<FOOTERMODEL> footerView;
    /**
     * Created by init(apiModel...) unless one was stored earlier through setLinearLayoutManager;
     * the endless scroll listener uses it too.
     */
    private LinearLayoutManager linearLayoutManager;
    private RecyclerAdapter<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> recyclerAdapter;
    /**
     * Source of data and status; must be set by init(apiModel...) before fetchAndRefresh or
     * onRefresh run.
     */
    private ApiModelAbstract<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> mApiModel;
    // view will fetch its model on this condition, if you want to pass models manually, call setFetchByAttachingView(false).
    private boolean fetchByAttachingView = true;

    /**
     * When true, status updates no longer re-enable pull-to-refresh.
     */
    private boolean disablePullToRefreshPremanently;
    /**
     * Holds the data and status subscriptions. It is cleared, not unsubscribed, so it still
     * accepts new ones after a detach and reattach.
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

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TorvevexRecyclerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Inflates the layout into this view itself. In the editor preview it stops after inflating,
     * leaving the child fields null, which is why onAttachedToWindow also returns early there. The
     * spinner starts on before any status arrives.
     */
    private void init() {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.torvevex_green, R.color.torvevex_text,
                R.color.torvevex_white, R.color.torvevex_red);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        recyclerView.setItemViewCacheSize(10);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    }

    public void init(ApiModelAbstract<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> apiModel) {
        init(apiModel, false, false);
    }

    /**
     * Each call builds a new adapter for the given model. A layout manager stored earlier is
     * reused rather than replaced.
     */
    public void init(final ApiModelAbstract<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> apiModel, boolean refreshable, boolean usePagination) {
        mApiModel = apiModel;
        if (linearLayoutManager == null) {
            linearLayoutManager = new LinearLayoutManager(getContext());
        }
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerAdapter = new RecyclerAdapter<>(getContext(), mApiModel);
        recyclerView.setAdapter(recyclerAdapter);
        if (usePagination) {
            recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    // Scrolling near the end asks for the next page only while no call is running.
                    if (!apiModel.isFetching()) {
                        Log.v("addOnScrollListener", "Last Item!!!");
                        apiModel.fetchMore();
                    }
                }
            });
        }
        if (refreshable) {
            SwipeableRecyclerViewTouchListener swipeTouchListener =
                    new SwipeableRecyclerViewTouchListener(recyclerView,
                            new SwipeableRecyclerViewTouchListener.SwipeListener() {
                                @Override
                                public boolean canSwipeLeft(int position) {
                                    // Header section rows cannot be swiped in either direction.
                                    return !(recyclerAdapter.getModels().get(position).isHeaderSection());
                                }

                                @Override
                                public boolean canSwipeRight(int position) {
                                    return !(recyclerAdapter.getModels().get(position).isHeaderSection());
                                }

                                @Override
                                public void onDismissedBySwipeLeft(RecyclerView recyclerView, int[] reverseSortedPositions) {
                                    // Positions arrive in descending order, so removing the
                                    // highest first keeps the lower positions pointing at the same
                                    // rows. The row view is cast to ViewModel and told of the
                                    // swipe before its model is removed.
                                    for (int position : reverseSortedPositions) {
                                        ViewModel viewModel = (ViewModel) linearLayoutManager.findViewByPosition(position);
                                        viewModel.swipedToLeft();
                                        recyclerAdapter.getModels().remove(position);
                                        recyclerAdapter.notifyItemRemoved(position);
                                    }
                                    // Full rebind after the per-row removals.
                                    recyclerAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onDismissedBySwipeRight(RecyclerView recyclerView, int[] reverseSortedPositions) {
                                    // Same steps as the left swipe, calling swipedToRight instead.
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
     * Clears earlier subscriptions first so repeated calls, such as one per attach, do not stack.
     * fetch() runs before observe() is subscribed. If the model deferred the fetch because nothing
     * observed yet, the subscribe below starts it.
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
                        // Runs on the main thread. The adapter gets the list with the response's
                        // refresh flag. Header and footer are bound only if set, and get null
                        // models after an error or an empty null response.
                        Log.i("TorvevexRecyclerView", "ApiModel.observe models size:" + responseModel.getModels().size());
                        recyclerAdapter.addnewModels(responseModel.getModels(), responseModel.isRefresh());
                        if (headerView != null) {
                            headerView.bind(responseModel.getHeadermodel());
                        }
                        if (footerView != null) {
                            footerView.bind(responseModel.getFootermodel());
                        }
                    }
                }));
        compositeSubscription.add(mApiModel.observeStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ApiModelAbstract.ApiModelStatus>() {
                    @Override
                    public void call(ApiModelAbstract.ApiModelStatus apiModelStatus) {
                        Log.e("TorvevexRecyclerView", "onNext: models status:" + apiModelStatus.name());
                        // Any status update re-enables pull-to-refresh, undoing
                        // disablePullToRefresh, unless it was disabled permanently.
                        if (!disablePullToRefreshPremanently) {
                            swipeRefreshLayout.setEnabled(true);
                        }
                        // EMPTY swaps the list for the empty frame; any other status shows the
                        // list again. After an empty page the model sends IDLE then EMPTY, so the
                        // empty frame is what stays.
                        if (apiModelStatus == ApiModelAbstract.ApiModelStatus.EMPTY) {
                            recyclerView.setVisibility(GONE);
                            emptyLayout.setVisibility(VISIBLE);
                        } else {
                            recyclerView.setVisibility(VISIBLE);
                            emptyLayout.setVisibility(GONE);
                        }
                        // Only LOADING shows the spinner and overlay; IDLE and EMPTY hide both.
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
        // In the preview, init() left the child views unset, so nothing is fetched.
        if (isInEditMode()) {
            return;
        }
        // With this false, the caller must call fetchAndRefresh itself.
        if (fetchByAttachingView) {
            fetchAndRefresh();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops delivering to the views while detached; a later attach resubscribes through
        // fetchAndRefresh when fetchByAttachingView is set.
        unsubscribe();

    }

    public void unsubscribe() {
        // clear() keeps the CompositeSubscription usable for the next fetchAndRefresh.
        compositeSubscription.clear();
    }

    public void setFetchByAttachingView(boolean fetchByAttachingView) {
        this.fetchByAttachingView = fetchByAttachingView;
    }

    /**
     * The view fills the width and wraps its height. It is added without removing earlier views in
     * the frame, and only the latest one is bound to responses.
     */
    public void setHeaderView(BindableView<HEADERMODEL> headerview) {
        this.headerView = headerview;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.headerView.setLayoutParams(layoutParams);
        headerLayout.addView(this.headerView);
    }

    public void setFooterView(BindableView<FOOTERMODEL> footerview) {
        this.footerView = footerview;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.footerView.setLayoutParams(layoutParams);
        footerLayout.addView(this.footerView);
    }


    public void setEmptyView(View emptyView) {
        // Ensures only one empty view; its frame's visibility is still driven by status updates.
        emptyLayout.removeAllViews();
        emptyLayout.addView(emptyView);
    }

    public void setItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
        recyclerView.addItemDecoration(itemDecoration);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onRefresh() {
        // swipe to refresh is fetching new models
        mApiModel.fetch();
    }

    /**
     * Shows the empty frame and stops the spinner but leaves the list visible; the next status
     * update resets both.
     */
    public void showEmptyView() {
        emptyLayout.setVisibility(VISIBLE);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Lasts only until the next status update, unless disabled permanently.
     */
    public void disablePullToRefresh() {
        swipeRefreshLayout.setEnabled(false);
    }

    /**
     * Applies at once too, so passing false enables the gesture again.
     */
    public void setDisablePullToRefreshPermanently(boolean disable) {
        disablePullToRefreshPremanently = disable;
        swipeRefreshLayout.setEnabled(!disable);
    }

    /**
     * Reports the SwipeRefreshLayout spinner state that showProgressBar and hideProgressBar set.
     */
    public boolean isShowingProgressBar() {
        return swipeRefreshLayout.isRefreshing();
    }

    public void showProgressBar() {
        preventClickLayout.setVisibility(VISIBLE);
        swipeRefreshLayout.setRefreshing(true);
    }

    public void hideProgressBar() {
        preventClickLayout.setVisibility(GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    public LinearLayoutManager getLinearLayoutManager() {
        return linearLayoutManager;
    }

    /**
     * Only takes effect if called before init(apiModel...), which installs the stored manager.
     */
    public void setLinearLayoutManager(LinearLayoutManager linearLayoutManager) {
        this.linearLayoutManager = linearLayoutManager;
    }

    /**
     * Null until init(apiModel...) runs; each later init replaces it.
     */
    public RecyclerAdapter<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> getRecyclerAdapter() {
        return recyclerAdapter;
    }
}
