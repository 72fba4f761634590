/*
 * A RelativeLayout that inflates a pull-to-refresh list with header, footer, empty-view and
 * progress areas, and fills it from an ApiModel. The constructors only inflate and wire the views;
 * init(apiModel) must run before subscribe(), onRefresh() or any cell creation, because all of
 * them read mApiModel. subscribe() asks the model to fetch, then listens to its data stream and
 * its status stream on the main thread. Data replaces the adapter's list and rebinds the header
 * and footer. Status switches between the list and the empty layout and drives the refresh
 * spinner, and unsubscribe() stops all of this.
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
 * Utility layout that wraps a RecyclerView and facilitates the implementation of RecyclerViews that have presentation and data in models <p>
 * How to use <p>
 * create in your layout a TorvevexRecyclerView by adding <p>
 * layout <p>
 * ...
 * <org.torvevex.recyclerview.TorvevexRecyclerView
 * R.id.torvevex_recyclerview
 * android:layout_width="match_parent"
 * android:layout_height="match_parent">
 * </org.torvevex.recyclerview.TorvevexRecyclerView>
 * <p>
 * ...
 * <p>
 * in your viewcontroller or activity or actionbar simply call
 * TorvevexRecyclerView recyclerView = ...
 */
public class TorvevexRecyclerView<MODEL extends Model, VIEWMODEL extends ViewModel, HEADERMODEL extends Model, FOOTERMODEL extends Model> extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * A separate indicator from the swipe spinner; isShowingProgressBar() reports true when either
     * one shows.
     */
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Read at swipe time by the dismiss callbacks to find cell views, so setLayoutManager() also
     * changes what those lookups use.
     */
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerAdapter<VIEWMODEL, MODEL> recyclerAdapter;
    private RecyclerView recyclerView;
    private BindableView<HEADERMODEL> headerView;
    private BindableView<FOOTERMODEL> footerView;

    private RelativeLayout headerLayout;
    private RelativeLayout footerLayout;
    private RelativeLayout emptyLayout;
    private ApiModel<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> mApiModel;
    /**
     * Holds the data and status subscriptions; clear() is used rather than unsubscribe() so the
     * same container can take new subscriptions on the next subscribe().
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

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.torvevex_recycler_view, this);
        // In the layout editor the layout is inflated but no child is looked up, so every view
        // field stays null there.
        if (isInEditMode())
            return;
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        headerLayout = (RelativeLayout) view.findViewById(R.id.recycler_view_header_layout);
        footerLayout = (RelativeLayout) view.findViewById(R.id.recycler_view_footer_layout);
        emptyLayout = (RelativeLayout) view.findViewById(R.id.recycler_view_emptyview_layout);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.recycler_view_swipe_refresh);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_recyclerview);
        // The spinner is on before any data arrives; it is turned off by an IDLE or EMPTY status
        // or by a failed data stream.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.torvevex_green, R.color.torvevex_text, R.color.torvevex_white, R.color.torvevex_red);

        if (layoutManager == null) {
            layoutManager = new LinearLayoutManager(getContext());
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    public void init(ApiModel<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> apiModel) {
        init(apiModel, false);
    }

    public void init(ApiModel<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> apiModel, boolean refreshable) {
        mApiModel = apiModel;

        // Each new cell view comes from the ApiModel's getView(), and mApiModel is read when the
        // adapter calls the factory, not when it is created.
        recyclerAdapter = new RecyclerAdapter<VIEWMODEL, MODEL>() {
            @Override
            public VIEWMODEL viewModelFactory() {
                return mApiModel.getView(getContext());
            }
        };

        recyclerView.setAdapter(recyclerAdapter);

        // The flag enables swipe-to-dismiss of rows, not pull-to-refresh, which the
        // SwipeRefreshLayout always has unless disabled.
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
                                public void onDismissedBySwipeLeft(RecyclerView recyclerView,
                                                                   int[] reverseSortedPositions) {
                                    // Positions arrive highest first, so each removal leaves the
                                    // lower indexes valid; for [5, 2], row 5 goes first and row 2
                                    // is still at index 2. The cell is cast to ViewModel because
                                    // cells come from getView(), and it is told of the swipe
                                    // before its model is removed.
                                    for (int position : reverseSortedPositions) {
                                        ViewModel viewModel = ((ViewModel) layoutManager.findViewByPosition(position));
                                        viewModel.swipedToLeft();
                                        recyclerAdapter.getModels().remove(position);
                                        recyclerAdapter.notifyItemRemoved(position);
                                    }
                                    // After the per-row removal notices, the whole list is rebound
                                    // as well.
                                    recyclerAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onDismissedBySwipeRight(RecyclerView recyclerView,
                                                                    int[] reverseSortedPositions) {
                                    for (int position : reverseSortedPositions) {
                                        ViewModel viewModel = ((ViewModel) layoutManager.findViewByPosition(position));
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
     * subscribes to the model's events.
     */
    public void subscribe() {
        // Dropping the old subscriptions first keeps repeated subscribe() calls from stacking
        // duplicate listeners.
        compositeSubscription.clear();
        // Fetch comes before observe(): when the model has no observers yet, fetch() only sets its
        // update-on-subscribe flag, and the call then starts from the doOnSubscribe hook when the
        // subscription below attaches.
        mApiModel.fetch();
        // Work is subscribed on the io scheduler but results are delivered on the main thread, so
        // the adapter and views are touched only from the UI thread.
        compositeSubscription.add(
                mApiModel.observe()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        new Action1<ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL>>() {
                            @Override
                            public void call(ResponseModel<MODEL, HEADERMODEL, FOOTERMODEL> response) {
                                Log.i("TEST!!!", "call: models size" + response.getModels().size());
                                // Each emission replaces the whole list; ApiModel.onNext turns a
                                // null or empty response into an empty list, so getModels() is not
                                // null here.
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
                                // A failed call ends the stream; the spinner stops and the list
                                // keeps what it shows.
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }));

        // Status and data come on separate streams; for an empty response the model emits IDLE and
        // then EMPTY, so the list is shown and then swapped for the empty layout.
        compositeSubscription.add(
                mApiModel.observeStatus()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<ApiModel.ApiModelStatus>() {
                            @Override
                            public void call(ApiModel.ApiModelStatus apiModelStatus) {
                                Log.e("ContentValues", "onNext: models status:" + apiModelStatus.name());
                                // Pull-to-refresh is turned back on for every status, so a
                                // disablePullToRefresh() call lasts only until the next status.
                                swipeRefreshLayout.setEnabled(true);
                                if (apiModelStatus == ApiModel.ApiModelStatus.EMPTY) {
                                    recyclerView.setVisibility(GONE);
                                    emptyLayout.setVisibility(VISIBLE);
                                } else {
                                    recyclerView.setVisibility(VISIBLE);
                                    emptyLayout.setVisibility(GONE);
                                }
                                if (apiModelStatus == ApiModel.ApiModelStatus.LOADING) {
                                    swipeRefreshLayout.setRefreshing(true);
                                } else {
                                    swipeRefreshLayout.setRefreshing(false);
                                }

                            }
                        })
        );
        // Header and footer manage their own subscriptions, started after the list's.
        if (headerView != null) {
            headerView.subscribe();
        }
        if (footerView != null) {
            footerView.subscribe();
        }
    }

    /**
     * Mirrors subscribe(): clearing both list subscriptions stops updates while the model keeps
     * its cached value.
     */
    public void unsubscribe() {
        compositeSubscription.clear();
        if (headerView != null) {
            headerView.unsubscribe();
        }
        if (footerView != null) {
            footerView.unsubscribe();
        }
    }

    /**
     * The view is added to the header area on each call; only the most recently set one is bound
     * with header models and subscribed.
     */
    public void setHeaderView(BindableView headerView) {
        this.headerView = headerView;
        headerLayout.addView(this.headerView);
    }

    /**
     * The view is added to the footer area on each call; only the most recently set one is bound
     * with footer models and subscribed.
     */
    public void setFooterView(BindableView footerView) {
        this.footerView = footerView;
        footerLayout.addView(this.footerView);
    }

    /**
     * Replaces any earlier empty view; its visibility is driven by the EMPTY status.
     */
    public void setEmptyView(View emptyView) {
        emptyLayout.removeAllViews();
        emptyLayout.addView(emptyView);
    }

    public void setItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
        recyclerView.addItemDecoration(itemDecoration);
    }

    @Override
    public void onRefresh() {
        // Fetches now when the model has observers, otherwise on the next subscription.
        mApiModel.fetch();
    }

    /**
     * Shows the empty layout and stops both indicators, but leaves the list's visibility as it is.
     */
    public void showEmptyView() {
        emptyLayout.setVisibility(VISIBLE);
        swipeRefreshLayout.setRefreshing(false);
        progressBar.setVisibility(GONE);
    }

    public void disablePullToRefresh() {
        swipeRefreshLayout.setEnabled(false);
    }


    public boolean isShowingProgressBar() {
        return progressBar.getVisibility() == VISIBLE || swipeRefreshLayout.isRefreshing();
    }

    public void showProgressBar() {
        progressBar.setVisibility(VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(GONE);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        // Applies the new manager right away and also becomes the one that swipe dismissal uses to
        // look up cell views.
        recyclerView.setLayoutManager(layoutManager);
    }
}
