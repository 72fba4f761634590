/*
 * Wraps a RecyclerView in pull-to-refresh with slots for a header, a footer and an empty view, and
 * fills the list from an ApiModel. Construction inflates the layout and binds the child views.
 * init(apiModel) then builds the adapter, and subscribe() starts a fetch and listens to two RxJava
 * streams. One stream carries the item models plus header and footer data; the other carries a
 * status that switches between list and empty view and drives the refresh spinner. unsubscribe()
 * drops both streams, and a pull-down fetches again through the same ApiModel.
 */
package org.torvevex.recyclerview;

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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.torvevex.recyclerview.adapter.RecyclerAdapter;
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
 * MODEL is the item data, VIEWMODEL the item view the adapter creates, and HEADERMODEL and
 * FOOTERMODEL the data bound into the header and footer views; implementing OnRefreshListener
 * routes a pull-down to onRefresh.
 */
public class TorvevexRecyclerView<MODEL extends Model, VIEWMODEL extends ViewModel, HEADERMODEL extends Model, FOOTERMODEL extends Model> extends RelativeLayout
        implements SwipeRefreshLayout.OnRefreshListener {

    private RelativeLayout headerLayout;
    private RelativeLayout footerLayout;
    private RelativeLayout emptyLayout;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerAdapter<VIEWMODEL, MODEL> recyclerAdapter;
    private BindableView<HEADERMODEL> headerView;
    private BindableView<FOOTERMODEL> footerView;
    /**
     * Stays null until setLayoutManager or init runs; init falls back to a LinearLayoutManager
     * only when nothing was set.
     */
    private RecyclerView.LayoutManager layoutManager;
    private ProgressBar progressBar;
    private ApiModel<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> mApiModel;
    /**
     * Created once and reused: clear() unsubscribes its members but, unlike unsubscribe(), leaves
     * it able to accept the subscriptions a later subscribe() adds.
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
     * Inflating with this as root attaches the layout's children directly to this view.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.torvevex_recycler_view, this);

        // In the layout editor only the inflated layout is needed, so every field below stays null
        // there.
        if (isInEditMode()) return;

        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        headerLayout = (RelativeLayout) view.findViewById(R.id.recycler_view_header_layout);
        footerLayout = (RelativeLayout) view.findViewById(R.id.recycler_view_footer_layout);
        emptyLayout = (RelativeLayout) view.findViewById(R.id.recycler_view_emptyview_layout);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.recycler_view_swipe_refresh);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_recyclerview);
        // The spinner shows from the start and is turned off only by a status or error from the
        // streams.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.torvevex_green, R.color.torvevex_text,
                R.color.torvevex_white, R.color.torvevex_red);
    }

    public void init(ApiModel<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> apiModel) {
        this.init(apiModel, false);
    }

    /**
     * The flag does not touch pull-to-refresh; when true it attaches a touch listener that removes
     * rows swiped left or right.
     */
    public void init(ApiModel<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> apiModel, boolean refreshable) {
        this.mApiModel = apiModel;

        if (layoutManager == null) {
            layoutManager = new LinearLayoutManager(getContext());
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // viewModelFactory reads mApiModel at call time, so each new row view comes from the
        // ApiModel passed to the latest init.
        recyclerAdapter = new RecyclerAdapter<VIEWMODEL, MODEL>() {
            @Override
            public VIEWMODEL viewModelFactory() {
                return mApiModel.getView(getContext());
            }
        };
        recyclerView.setAdapter(recyclerAdapter);

        if (refreshable) {
            SwipeableRecyclerViewTouchListener swipeTouchListener =
                    new SwipeableRecyclerViewTouchListener(recyclerView,
                            new SwipeableRecyclerViewTouchListener.SwipeListener() {
                                @Override
                                public boolean canSwipeLeft(int position) {
                                    // Rows whose model is a header section cannot be swiped in
                                    // either direction.
                                    return !recyclerAdapter.getModels().get(position).isHeaderSection();
                                }

                                @Override
                                public boolean canSwipeRight(int position) {
                                    return !recyclerAdapter.getModels().get(position).isHeaderSection();
                                }

                                @Override
                                public void onDismissedBySwipeLeft(RecyclerView recyclerView, int[] reverseSortedPositions) {
                                    // Positions arrive highest first, so removing one leaves the
                                    // lower ones valid: for [5, 2], dropping row 5 keeps row 2 at
                                    // index 2.
                                    for (int position : reverseSortedPositions) {
                                        // The row view is fetched and told of the swipe before its
                                        // model is removed, since afterwards the position points
                                        // at a different row.
                                        VIEWMODEL viewModel = (VIEWMODEL) layoutManager.findViewByPosition(position);
                                        viewModel.swipedToLeft();
                                        recyclerAdapter.getModels().remove(position);
                                        recyclerAdapter.notifyItemRemoved(position);
                                    }

                                    // After the per-row removals, a full change notice rebinds
                                    // every remaining row.
                                    recyclerAdapter.notifyDataSetChanged();

                                }

                                @Override
                                public void onDismissedBySwipeRight(RecyclerView recyclerView, int[] reverseSortedPositions) {
                                    for (int position : reverseSortedPositions) {
                                        VIEWMODEL viewModel = (VIEWMODEL) layoutManager.findViewByPosition(position);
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
     * Clearing first means calling subscribe again replaces the earlier listeners instead of
     * stacking them.
     */
    public void subscribe() {
        compositeSubscription.clear();
        mApiModel.fetch();
        // The stream is subscribed on the IO scheduler and observed on the main thread, because
        // the callbacks touch views.
        compositeSubscription.add(mApiModel.observe()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>>() {
                    @Override
                    public void call(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> response) {
                        Log.i("TEST!!!", "call: models size" + response.getModels().size());
                        // The adapter's list is replaced whole; header and footer get their data
                        // only if they were set before this response arrived.
                        recyclerAdapter.setModels(response.getModels());
                        if (headerView != null) {
                            headerView.bind(response.getHeadermodel());
                        }
                        if (footerView != null) {
                            footerView.bind(response.getFootermodel());
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed call ends the stream; the spinner stops and the list keeps
                        // what it shows.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }));

        // The status stream alone decides list versus empty view and whether the spinner shows.
        compositeSubscription.add(mApiModel.observeStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ApiModel.ApiModelStatus>() {
                    @Override
                    public void call(ApiModel.ApiModelStatus apiModelStatus) {
                        Log.e("ContentValues", "onNext: models status:" + apiModelStatus.name());
                        // Pull-to-refresh is re-enabled on every status, so disablePullToRefresh
                        // lasts only until the next status arrives.
                        swipeRefreshLayout.setEnabled(true);
                        // EMPTY hides the list and shows the empty layout; any other status does
                        // the reverse.
                        if (apiModelStatus == ApiModel.ApiModelStatus.EMPTY) {
                            recyclerView.setVisibility(GONE);
                            emptyLayout.setVisibility(VISIBLE);
                        } else {
                            recyclerView.setVisibility(VISIBLE);
                            emptyLayout.setVisibility(GONE);
                        }

                        // Only LOADING keeps the spinner on; every other status stops it.
                        if (apiModelStatus == ApiModel.ApiModelStatus.LOADING) {
                            swipeRefreshLayout.setRefreshing(true);
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }));

        // Header and footer start their own subscriptions only if they were set before this call.
        if (headerView != null) headerView.subscribe();
        if (footerView != null) footerView.subscribe();
    }

    /**
     * Clears the list streams, then the header and footer ones, so no callback touches the views
     * after this returns.
     */
    public void unsubscribe() {
        compositeSubscription.clear();
        if (headerView != null) headerView.unsubscribe();
        if (footerView != null) footerView.unsubscribe();
    }

    /**
     * Each call adds another view to the header slot while the field keeps only the latest, which
     * alone gets bound and subscribed.
     */
    public void setHeaderView(BindableView headerView) {
        this.headerView = headerView;
        headerLayout.addView(this.headerView);
    }

    public void setFooterView(BindableView footerView) {
        this.footerView = footerView;
        footerLayout.addView(this.footerView);
    }

    /**
     * Removing the old children first keeps exactly one empty view in the slot.
     */
    public void setEmptyView(View emptyView) {
        emptyLayout.removeAllViews();
        emptyLayout.addView(emptyView);
    }

    /**
     * Decorations accumulate; each call adds to those already applied.
     */
    public void setItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
        recyclerView.addItemDecoration(itemDecoration);
    }

    @Override
    public void onRefresh() {
        // Only starts a fetch; the results reach the screen through the streams opened in
        // subscribe.
        mApiModel.fetch();
    }

    /**
     * Shows the empty layout without hiding the list and stops both the spinner and the progress
     * bar.
     */
    public void showEmptyView() {
        emptyLayout.setVisibility(VISIBLE);
        swipeRefreshLayout.setRefreshing(false);
        progressBar.setVisibility(GONE);
    }

    public void disablePullToRefresh() {
        swipeRefreshLayout.setEnabled(false);
    }

    /**
     * True while either the progress bar is visible or the pull-to-refresh spinner is running.
     */
    public boolean isShowingProgressBar() {
        return progressBar.getVisibility() == VISIBLE || swipeRefreshLayout.isRefreshing();
    }


    public void showProgressBar() {
        progressBar.setVisibility(VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(GONE);
    }

    /**
     * Only stores the manager; it reaches the RecyclerView when init runs, so call this before
     * init.
     */
    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }
}
