/*
 * A RelativeLayout that joins a pull-to-refresh RecyclerView with header, footer, empty and
 * progress areas, and drives them all from an ApiModel. The constructors inflate and wire the
 * views. init(apiModel) must then create the adapter before subscribe, setHeaderView or
 * setFooterView, since those read apiModel. subscribe starts a fetch and listens to two streams:
 * model lists replace the adapter's rows, and status values switch between the list, the empty
 * area and the two spinners. Both subscriptions share one CompositeSubscription, which unsubscribe
 * clears.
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

import java.util.List;

import org.torvevex.recyclerview.adapter.RecyclerAdapter;
import org.torvevex.recyclerview.model.BindableView;
import org.torvevex.recyclerview.model.Model;
import org.torvevex.recyclerview.model.ViewModel;
import org.torvevex.recyclerview.utils.DividerItemDecoration;
import org.torvevex.recyclerview.utils.PreferenceHelper;
import org.torvevex.recyclerview.utils.SwipeableRecyclerViewTouchListener;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class TorvevexRecyclerView<
        MODEL extends Model,
        VIEWMODEL extends ViewModel,
        HEADERMODEL extends Model,
        FOOTERMODEL extends Model> extends RelativeLayout
        implements SwipeRefreshLayout.OnRefreshListener {

    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private RecyclerAdapter<VIEWMODEL, MODEL> recyclerAdapter;
    private ApiModel<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> apiModel;
    /**
     * clear() drops the current subscriptions but keeps the container usable, so subscribe can run
     * again after unsubscribe or after an earlier subscribe.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    private RelativeLayout headerLayout;
    private RelativeLayout footerLayout;
    private RelativeLayout emptyLayout;
    /**
     * headerView and footerView stay null until their setters run; subscribe and unsubscribe skip
     * whichever is still null.
     */
    private BindableView headerView;
    private BindableView footerView;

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
     * The layout is inflated with this view as its root, so its children attach here. In edit mode
     * the method returns right after inflating, which leaves every child field null; the layout
     * preview only needs the inflated views.
     */
    private void init() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.torvevex_recycler_view, this);
        PreferenceHelper.getInstance(getContext().getApplicationContext());
        if (isInEditMode()) {
            return;
        }
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        headerLayout = (RelativeLayout) view.findViewById(R.id.recycler_view_header_layout);
        footerLayout = (RelativeLayout) view.findViewById(R.id.recycler_view_footer_layout);
        emptyLayout = (RelativeLayout) view.findViewById(R.id.recycler_view_emptyview_layout);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.recycler_view_swipe_refresh);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_recyclerview);
        // The pull spinner starts running at once. A first LOADING status then finds isRefreshing
        // true and does not also show the progress bar.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.torvevex_green,
                R.color.torvevex_text,
                R.color.torvevex_white,
                R.color.torvevex_red
                );

        // While the constructors run this field is still null, so a LinearLayoutManager is
        // installed; setLayoutManager can replace it later.
        if (layoutManager == null) {
            layoutManager = new LinearLayoutManager(getContext());
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), null));
    }

    public void init(ApiModel<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> apiModel) {
        init(apiModel, false);
    }

    /**
     * The refreshable flag turns on swipe-to-dismiss for rows. Pull-to-refresh is already wired by
     * the constructors through setOnRefreshListener.
     */
    public void init(ApiModel<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> apiModel, boolean refreshable) {
        this.apiModel = apiModel;
        recyclerAdapter = new RecyclerAdapter<VIEWMODEL, MODEL>() {
            @Override
            public VIEWMODEL viewModelFactory() {
                // The adapter asks apiModel for a new row view each time it needs one.
                return apiModel.getView();
            }
        };
        recyclerView.setAdapter(recyclerAdapter);
        if (refreshable) {
            // Rows can be swiped away on either side, except section headers
            SwipeableRecyclerViewTouchListener swipeTouchListener =
                    new SwipeableRecyclerViewTouchListener(recyclerView,
                            new SwipeableRecyclerViewTouchListener.SwipeListener() {
                                @Override
                                public boolean canSwipeLeft(int position) {
                                    // The position indexes the adapter's model list, so a row
                                    // whose model is a header section cannot be swiped.
                                    return !recyclerAdapter.getModels().get(position).isHeaderSection();
                                }

                                @Override
                                public boolean canSwipeRight(int position) {
                                    return !recyclerAdapter.getModels().get(position).isHeaderSection();
                                }

                                @Override
                                public void onDismissedBySwipeLeft(RecyclerView recyclerView, int[] reverseSortedPositions) {
                                    // Positions come in descending order, so removing a higher
                                    // index first leaves the lower ones valid. For example, with
                                    // {5, 2}, removing 5 keeps the item at 2 in place. Each row's
                                    // view is cast to ViewModel and told of the swipe before its
                                    // model is removed.
                                    for (int position : reverseSortedPositions) {
                                        ViewModel viewModel = (ViewModel) layoutManager.findViewByPosition(position);
                                        viewModel.swipedToLeft();
                                        recyclerAdapter.getModels().remove(position);
                                        recyclerAdapter.notifyItemRemoved(position);
                                    }
                                    // After the per-item removals, a full data-set change makes
                                    // every visible row rebind.
                                    recyclerAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onDismissedBySwipeRight(RecyclerView recyclerView, int[] reverseSortedPositions) {
                                    for (int position : reverseSortedPositions) {
                                        // Same sequence as the left swipe, but calling
                                        // swipedToRight on each row.
                                        ViewModel viewModel = (ViewModel) layoutManager.findViewByPosition(position);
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

    public void subscribe() {
        // Clearing first stops repeated subscribe calls from stacking duplicate listeners on the
        // same streams.
        compositeSubscription.clear();
        apiModel.fetch();
        // Work is subscribed on the io scheduler and observed on the main thread, so adapter and
        // view changes happen on the UI thread.
        compositeSubscription.add(apiModel.observe()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<MODEL>>() {
                    @Override
                    public void call(List<MODEL> models) {
                        Log.i("TEST!!!", "call: models size" + models.size());

                        // Each emitted list replaces the adapter's whole model list, not appends
                        // to it.
                        recyclerAdapter.setModels(models);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed call ends the stream; the spinner stops and the list keeps
                        // what it shows.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }));

        compositeSubscription.add(apiModel.observeStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ApiModel.ApiModelStatus>() {
                    @Override
                    public void call(ApiModel.ApiModelStatus apiModelStatus) {
                        Log.e("ContentValues", "onNext: models status:" + apiModelStatus.name());

                        // Every status value re-enables the pull gesture, which undoes an earlier
                        // disablePullToRefresh.
                        swipeRefreshLayout.setEnabled(true);
                        // EMPTY hides the list and shows the empty area; any other status does the
                        // reverse.
                        if (apiModelStatus == ApiModel.ApiModelStatus.EMPTY) {
                            recyclerView.setVisibility(GONE);
                            emptyLayout.setVisibility(VISIBLE);
                        } else {
                            recyclerView.setVisibility(VISIBLE);
                            emptyLayout.setVisibility(GONE);
                        }

                        // The progress bar is only shown when the pull-to-refresh spinner isn't already active
                        if (apiModelStatus == ApiModel.ApiModelStatus.LOADING &&
                                !swipeRefreshLayout.isRefreshing()) {
                            // For a LOADING status with the pull spinner off, the progress bar
                            // appears. Any status other than LOADING stops the pull spinner and
                            // hides the progress bar.
                            progressBar.setVisibility(VISIBLE);
                        } else if (apiModelStatus != ApiModel.ApiModelStatus.LOADING) {
                            // A LOADING status that arrives while the pull spinner is active keeps
                            // that spinner running.
                            swipeRefreshLayout.setRefreshing(false);
                            progressBar.setVisibility(GONE);
                        }
                    }
                }));

        // Header and footer views run their own subscriptions alongside the list streams.
        if (headerView != null) {
            headerView.subscribe();
        }
        if (footerView != null) {
            footerView.subscribe();
        }
    }

    public void unsubscribe() {
        // Only clears the shared container, so a later subscribe can reuse it.
        compositeSubscription.clear();
        if (headerView != null) {
            headerView.unsubscribe();
        }
        if (footerView != null) {
            footerView.unsubscribe();
        }
    }

    /**
     * apiModel must already be set by init(apiModel). Each call adds one more child to
     * headerLayout and hands the view to apiModel.
     */
    public void setHeaderView(BindableView headerView) {
        this.headerView = headerView;
        headerLayout.addView(this.headerView);
        apiModel.setHeaderView(this.headerView);
    }

    /**
     * Same steps as setHeaderView, using the footer area and apiModel's footer setter.
     */
    public void setFooterView(BindableView footerView) {
        this.footerView = footerView;
        footerLayout.addView(this.footerView);
        apiModel.setFooterView(this.footerView);
    }

    public void setEmptyView(View emptyView) {
        // Old children are removed first, so only the latest empty view is shown.
        emptyLayout.removeAllViews();
        emptyLayout.addView(emptyView);
    }

    @Override
    public void onRefresh() {
        apiModel.fetch();
    }

    /**
     * This shows the empty area and stops both spinners but leaves the list's visibility as it is.
     * The next status value sets both areas again.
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
        // True while either indicator is active: the centered progress bar or the pull spinner.
        return progressBar.getVisibility() == VISIBLE || swipeRefreshLayout.isRefreshing();
    }

    public void showProgressBar() {
        progressBar.setVisibility(VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(GONE);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        // The swipe handlers look up row views through this field, so they use the new manager
        // from then on.
        this.layoutManager = layoutManager;
        recyclerView.setLayoutManager(layoutManager);
    }
}
