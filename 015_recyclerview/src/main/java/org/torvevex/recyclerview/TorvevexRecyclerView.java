/*
 * Builds a list widget from an inflated layout holding a swipe-to-refresh RecyclerView, a progress
 * bar and header and footer slots, and drives it from an ApiModel. Call init(apiModel) after
 * construction to install the adapter, and do it before subscribe, setHeaderView or setFooterView,
 * because each of these uses apiModel. subscribe asks the model to fetch and listens on two
 * streams on the main thread. Model lists go into the adapter, and status values switch the
 * loading indicators. A pull-to-refresh only calls fetch again, and its results come back through
 * the same subscriptions.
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

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class TorvevexRecyclerView<MODEL extends Model, VIEWMODEL extends ViewModel, HEADERMODEL extends Model, FOOTERMODEL extends Model> extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private BindableView emptyView;
    private BindableView headerView;
    private BindableView footerView;
    private RelativeLayout headerLayout;
    private RelativeLayout footerLayout;

    private ApiModel<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> apiModel;
    private RecyclerAdapter<VIEWMODEL,MODEL> recyclerAdapter;
    /**
     * Holds both model subscriptions so that subscribe and unsubscribe can drop them together;
     * every constructor creates it before init runs.
     */
    private CompositeSubscription compositeSubscription;

    public TorvevexRecyclerView(Context context) {
        super(context);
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

    /**
     * Inflates the layout into this view and looks up its children; in the layout editor it
     * returns right after inflation, so the child fields stay null and no listener or layout
     * manager is set there.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.torvevex_recycler_view, this);
        // Runs before the edit-mode check, so the helper is set up with the application context in
        // the editor as well.
        PreferenceHelper.getInstance(getContext().getApplicationContext());
        if (this.isInEditMode()) {
            return;
        }

        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        headerLayout = (RelativeLayout) view.findViewById(R.id.recycler_view_header_layout);
        footerLayout = (RelativeLayout) view.findViewById(R.id.recycler_view_footer_layout);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.recycler_view_swipe_refresh);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_recyclerview);

        swipeRefreshLayout.setOnRefreshListener(this);

        // Gives a vertical linear list with the default item animations and a divider drawn
        // between items.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), null));
    }



    /**
     * Each call builds a fresh adapter and replaces the one on the RecyclerView; the adapter gets
     * each view model it needs from apiModel.getView(), so the api model decides which view model
     * type rows use.
     */
    public void init(final ApiModel<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> apiModel) {
        this.apiModel = apiModel;
        recyclerAdapter = new RecyclerAdapter<VIEWMODEL,MODEL >() {
            @Override
            public VIEWMODEL viewModelFactory() {
                return apiModel.getView();
            }
        };
        recyclerView.setAdapter(recyclerAdapter);
    }

    public void subscribe() {
        // Clearing first means that calling subscribe again, for example on each resume, leaves
        // one pair of subscriptions instead of doubling every update.
        compositeSubscription.clear();
        apiModel.fetch();

        // subscribeOn moves subscription work onto the IO scheduler, while observeOn delivers each
        // list on the main thread, where the adapter may be changed.
        compositeSubscription.add(apiModel
                .observe()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<MODEL>>() {
                    @Override
                    public void call(List<MODEL> models) {
                        Log.i("TEST!!!","call: models size" + models.size());
                        // Each emitted list replaces the adapter's models as a whole rather than
                        // being appended.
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

        compositeSubscription.add(apiModel
                .observeStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ApiModel.ApiModelStatus>() {
                    @Override
                    public void call(ApiModel.ApiModelStatus apiModelStatus) {
                        // The progress bar shows only when loading was not started by a
                        // pull-to-refresh, so two spinners never appear at once. Any status other
                        // than LOADING stops both indicators.
                        if (apiModelStatus == ApiModel.ApiModelStatus.LOADING && !swipeRefreshLayout.isRefreshing()) {
                            progressBar.setVisibility(VISIBLE);
                        } else if (apiModelStatus != ApiModel.ApiModelStatus.LOADING) {
                            swipeRefreshLayout.setRefreshing(false);
                            progressBar.setVisibility(GONE);
                        }
                    }
                }));

        // Header and footer views manage their own data, so they are started here alongside the
        // list streams.
        if (headerView != null) {
            headerView.subscribe();
        }

        if (footerView != null) {
            footerView.subscribe();
        }
    }

    public void unsubscribe() {
        // clear, unlike unsubscribe on a CompositeSubscription, leaves it usable, so a later
        // subscribe can add new subscriptions to it.
        compositeSubscription.clear();
        if (headerView != null) {
            headerView.unsubscribe();
        }

        if (footerView != null) {
            footerView.unsubscribe();
        }
    }

    /**
     * Needs init(apiModel) first, since apiModel is dereferenced here; the view is placed in the
     * header slot and also handed to the model.
     */
    public void setHeaderView(BindableView headerView) {
        this.headerView = headerView;
        headerLayout.addView(this.headerView);
        apiModel.setHeaderView(this.headerView);
    }

    /**
     * Same steps as setHeaderView, using the footer slot; init(apiModel) must already have run.
     */
    public void setFooterView(BindableView footerView) {
        this.footerView = footerView;
        footerLayout.addView(this.footerView);
        apiModel.setFooterView(this.footerView);

    }

    /**
     * Called by SwipeRefreshLayout when the user pulls the list down; only a fetch starts here,
     * and the status listener or the error handler in subscribe stops the spinner.
     */
    @Override
    public void onRefresh() {
        apiModel.fetch();
    }
}
