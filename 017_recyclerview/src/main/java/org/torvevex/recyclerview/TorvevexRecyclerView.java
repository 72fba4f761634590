/*
 * A RelativeLayout that inflates a layout holding a swipe-to-refresh list, a progress bar, an
 * empty-state container and header and footer slots, and drives them from an ApiModel.
 * Construction wires up the views. init(apiModel) must come next, because it creates the adapter
 * and sets the model that subscribe(), setHeaderView and setFooterView dereference. subscribe()
 * starts a fetch and listens on two streams: item lists go into the adapter, and status values
 * switch between the list and the empty container and choose which loading indicator shows.
 * Pull-to-refresh calls fetch again on the same model, and unsubscribe() drops the streams along
 * with those of the header and footer views.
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

/**
 * TorvevexRecyclerView it is recyclerview with swipe to refresh functionality. It has a prepared provider that fetches data and display those items in the recyclerview.
 * <p>
 * <p>
 * including the following steps
 * 1) Call init() to initialize recyclerview
 * 2) Call subscribe()
 */
public class TorvevexRecyclerView<MODEL extends Model, VIEWMODEL extends ViewModel, HEADERMODEL extends Model, FOOTERMODEL extends Model> extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Created in init(apiModel); it owns the model list that the swipe callbacks read and remove
     * items from.
     */
    private RecyclerAdapter<VIEWMODEL, MODEL> recyclerAdapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Source of items and status; it is null until init(apiModel) sets it.
     */
    private ApiModel<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> mApiModel;
    private ProgressBar progressBar;
    private RelativeLayout headerLayout;
    private RelativeLayout footerLayout;
    private RelativeLayout emptyLayout;
    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView recyclerView;

    /**
     * Holds both stream subscriptions from subscribe(); clear() cancels them but keeps the
     * container usable, so subscribe() can run again after unsubscribe().
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();

    /**
     * Optional; when set, it is subscribed and unsubscribed together with this view.
     */
    private BindableView headerView;

    private BindableView footerView;

    /**
     * Each constructor ends in init(), so the view references are ready once construction returns,
     * except in the layout editor.
     */
    public TorvevexRecyclerView(Context context) {
        super(context);
        init();
    }

    public TorvevexRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TorvevexRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TorvevexRecyclerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Inflating with this view as root attaches the layout here, so the returned view is this
     * layout and the id lookups search its children.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.torvevex_recycler_view, this);
        // Runs before the edit-mode check, so the layout editor also makes this call; the returned
        // instance is not kept.
        PreferenceHelper.getInstance(getContext().getApplicationContext());
        // In the layout editor the method stops after inflating and leaves every view field null.
        if (isInEditMode()) {
            return;
        }
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        headerLayout = (RelativeLayout) view.findViewById(R.id.recycler_view_header_layout);
        footerLayout = (RelativeLayout) view.findViewById(R.id.recycler_view_footer_layout);
        emptyLayout = (RelativeLayout) view.findViewById(R.id.recycler_view_emptyview_layout);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.recycler_view_swipe_refresh);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_recyclerview);
        //region swipeRefreshLayout init
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.torvevex_green, R.color.torvevex_text, R.color.torvevex_white, R.color.torvevex_red);
        //endregion
        //region recyclerView initialization
        if (layoutManager == null) {
            layoutManager = new LinearLayoutManager(getContext());
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), null));
        //endregion
    }

    /**
     * Same as the two-argument form with swipe-to-dismiss turned off.
     */
    public void init(final ApiModel<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> apiModel) {
        init(apiModel, false);
    }

    /**
     * Each call replaces the model and the adapter; the adapter builds each row by asking the
     * current ApiModel for a view model bound to this view's context.
     */
    public void init(final ApiModel<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> apiModel, boolean refreshable) {
        mApiModel = apiModel;
        recyclerAdapter = new RecyclerAdapter<VIEWMODEL, MODEL>() {
            @Override
            public VIEWMODEL viewModelFactory() {
                return mApiModel.getView(TorvevexRecyclerView.this.getContext());
            }
        };
        recyclerView.setAdapter(recyclerAdapter);
        // When true, rows can be swiped away to the left or right, except rows whose model reports
        // a header section.
        if (refreshable) {
            SwipeableRecyclerViewTouchListener swipeTouchListener =
                    new SwipeableRecyclerViewTouchListener(recyclerView, new SwipeableRecyclerViewTouchListener.SwipeListener() {

                        @Override
                        public boolean canSwipeLeft(final int position) {
                            return !recyclerAdapter.getModels().get(position).isHeaderSection();
                        }

                        @Override
                        public boolean canSwipeRight(final int position) {
                            return !recyclerAdapter.getModels().get(position).isHeaderSection();
                        }

                        @Override
                        public void onDismissedBySwipeLeft(RecyclerView recyclerView, final int[] reverseSortedPositions) {
                            // Removal follows the order given. With positions in descending order,
                            // e.g. {5, 2}, removing 5 first leaves index 2 pointing at the same
                            // item, while ascending order would shift it.
                            for (final int position : reverseSortedPositions) {
                                // The row view at this position is cast to ViewModel and told
                                // about the swipe before its model leaves the list.
                                ViewModel viewModel = (ViewModel) TorvevexRecyclerView.this.layoutManager.findViewByPosition(position);
                                viewModel.swipedToLeft();
                                recyclerAdapter.getModels().remove(position);
                                recyclerAdapter.notifyItemRemoved(position);
                            }
                            // After the per-item removals, this full change notice also rebinds
                            // every row.
                            recyclerAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onDismissedBySwipeRight(RecyclerView recyclerView, final int[] reverseSortedPositions) {
                            // Mirrors the left case but calls swipedToRight.
                            for (final int position : reverseSortedPositions) {
                                ViewModel viewModel = (ViewModel) TorvevexRecyclerView.this.layoutManager.findViewByPosition(position);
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
     * Needs init(apiModel) first. Clearing first makes a repeated call replace the listeners
     * instead of adding a second set; fetch() is requested before the streams are observed.
     */
    public void subscribe() {
        compositeSubscription.clear();
        mApiModel.fetch();
        compositeSubscription.add(
                mApiModel.observe()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<List<MODEL>>() {
                            @Override
                            public void call(List<MODEL> models) {
                                Log.i("TEST!!!", "call: models size" + models.size());
                                // Each emission replaces the whole adapter list; nothing is
                                // appended.
                                recyclerAdapter.setModels(models);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // A failed call ends the stream; the spinner stops and the
                                // list keeps what it shows.
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        })
        );


        // Status values drive visibility only and never touch the item list.
        compositeSubscription.add(
                mApiModel.observeStatus()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<ApiModel.ApiModelStatus>() {
                            @Override
                            public void call(ApiModel.ApiModelStatus apiModelStatus) {
                                Log.e("ContentValues", "onNext: models status:" + apiModelStatus.name());
                                // Every status enables pull-to-refresh again, so
                                // disablePullToRefresh lasts only until the next status arrives.
                                swipeRefreshLayout.setEnabled(true);
                                // EMPTY shows the empty container in place of the list; every
                                // other status shows the list.
                                if (apiModelStatus == ApiModel.ApiModelStatus.EMPTY) {
                                    recyclerView.setVisibility(GONE);
                                    emptyLayout.setVisibility(VISIBLE);
                                } else {
                                    recyclerView.setVisibility(VISIBLE);
                                    emptyLayout.setVisibility(GONE);
                                }
                                // The progress bar appears only for LOADING when the swipe
                                // indicator is not already showing, so at most one indicator is
                                // visible. Any status other than LOADING hides both.
                                if (apiModelStatus == ApiModel.ApiModelStatus.LOADING && !swipeRefreshLayout.isRefreshing()) {
                                    progressBar.setVisibility(VISIBLE);
                                } else if (apiModelStatus != ApiModel.ApiModelStatus.LOADING) {
                                    swipeRefreshLayout.setRefreshing(false);
                                    progressBar.setVisibility(GONE);
                                }
                            }
                        })
        );
        // When set, the header and footer views start their own subscriptions after this view's
        // two streams.
        if (headerView != null) {
            headerView.subscribe();
        }

        if (footerView != null) {
            footerView.subscribe();
        }
    }

    /**
     * Cancels both streams and the header and footer subscriptions; a later subscribe() rebuilds
     * them and calls fetch again.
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
     * Needs init(apiModel) first, since the model is told about the view. Each call adds another
     * child to the header slot, while the field and the model keep only the latest view.
     */
    public void setHeaderView(BindableView headerView) {
        this.headerView = headerView;
        headerLayout.addView(this.headerView);
        mApiModel.setHeaderView(this.headerView);
    }

    /**
     * Same contract as setHeaderView, for the footer slot.
     */
    public void setFooterView(BindableView footerView) {
        this.footerView = footerView;
        footerLayout.addView(this.footerView);
        mApiModel.setFooterView(this.footerView);
    }

    /**
     * Replaces whatever the empty container held; its visibility is still set by the status stream
     * or by showEmptyView.
     */
    public void setEmptyView(View emptyView) {
        emptyLayout.removeAllViews();
        emptyLayout.addView(emptyView);
    }

    @Override
    public void onRefresh() {
        mApiModel.fetch();
    }

    /**
     * Shows the empty container and hides both indicators, but leaves the list's visibility
     * unchanged.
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
     * True when either indicator is showing, the progress bar or the swipe spinner.
     */
    public boolean isShowingProgressBar() {
        return progressBar.getVisibility() == VISIBLE || swipeRefreshLayout.isRefreshing();
    }

    /**
     * Affects only the progress bar, and any later non-LOADING status hides it again.
     */
    public void showProgressBar() {
        progressBar.setVisibility(VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(GONE);
    }

    /**
     * The swipe callbacks look up row views through this field, so they also use the new manager.
     */
    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        recyclerView.setLayoutManager(layoutManager);
    }
}
