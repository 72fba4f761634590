/*
 * Custom layout combining a SwipeRefreshLayout, a vertical RecyclerView and header and footer
 * slots, all fed by an ApiModel. Callers inflate it, call init(apiModel) to build the adapter, may
 * add header and footer views, and then pair subscribe and unsubscribe with their own lifecycle.
 * subscribe asks the ApiModel to fetch and observes its list on the main thread; each list
 * replaces the adapter contents and stops the refresh spinner. A pull to refresh calls fetch
 * again, so fresh lists arrive through the same subscription.
 */
package org.torvevex.recyclerview;

import android.content.Context;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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

    /**
     * Holds the list subscription; cleared rather than unsubscribed so that the next subscribe can
     * add to it again.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout headerLayout, footerLayout;
    private BindableView headerView, footerView, emptyView;
    private RecyclerAdapter<VIEWMODEL, MODEL> recyclerAdapter;
    private ApiModel<MODEL, VIEWMODEL, HEADERMODEL, FOOTERMODEL> apiModel;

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

    @RequiresApi(api = 21)
    public TorvevexRecyclerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Shared setup run by every constructor.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.torvevex_recycler_view, this);

        // Uses the application context, which outlives the activity hosting this view.
        PreferenceHelper.getInstance(getContext().getApplicationContext());

        // In the layout editor setup stops after inflating, leaving the child view fields null;
        // the other methods expect them to be set.
        if (isInEditMode()) return;

        headerLayout = (RelativeLayout) rootView.findViewById(R.id.recycler_view_header_layout);
        footerLayout = (RelativeLayout) rootView.findViewById(R.id.recycler_view_footer_layout);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.recycler_view_swipe_refresh);
        recyclerView= (RecyclerView) rootView.findViewById(R.id.recycler_view_recyclerview);

        swipeRefreshLayout.setOnRefreshListener(this);

        // Vertical list with default item animations and a divider between rows.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), null));
    }

    /**
     * Must run before subscribe, setHeaderView and setFooterView, which all use apiModel; the
     * adapter obtains its view models from apiModel.getView().
     */
    public void init(final ApiModel<MODEL,VIEWMODEL,HEADERMODEL, FOOTERMODEL> apiModel){
        this.apiModel = apiModel;
        recyclerAdapter = new RecyclerAdapter<VIEWMODEL, MODEL>() {
            @Override public VIEWMODEL viewModelFactory() {
                return apiModel.getView();
            }
        };
        recyclerView.setAdapter(recyclerAdapter);
    }

    public void subscribe(){
        // Drops any earlier subscription so that repeated calls do not deliver each list twice.
        compositeSubscription.clear();

        // Runs before this view observes; if nothing observes the ApiModel yet, fetch only arms a
        // flag, and the call starts once a subscription reaches observe(boolean).
        apiModel.fetch();

        compositeSubscription.add(
                apiModel.observe()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<List<MODEL>>() {
                            @Override
                            public void call(List<MODEL> models) {
                                Log.i("TEST!!!", "call: models size" + models.size());
                                swipeRefreshLayout.setRefreshing(false);

                                // Replaces the adapter's whole list with the latest one.
                                recyclerAdapter.setModels(models);

                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // A failed call ends the stream; the spinner stops and the list
                                // keeps what it shows.
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }));
        // Header and footer follow the same subscribe and unsubscribe cycle as the list.
        if (headerView!= null) headerView.subscribe();
        if (footerView!= null) footerView.subscribe();

    }

    public void unsubscribe(){
        // clear, unlike unsubscribe, leaves the composite open so that a later subscribe can add
        // to it.
        compositeSubscription.clear();
        if (headerView!= null) headerView.unsubscribe();
        if (footerView!= null) footerView.unsubscribe();
    }

    /**
     * Needs init(apiModel) first; ApiModel then sets the view's model to null, which hides it.
     */
    public void setHeaderView(BindableView headerView){
        this.headerView = headerView;
        headerLayout.addView(this.headerView);
        apiModel.setHeaderView(this.headerView);
    }

    public void setFooterView(BindableView footerView){
        this.footerView = footerView;
        footerLayout.addView(this.footerView);
        apiModel.setFooterView(this.footerView);
    }

    @Override
    public void onRefresh() {
        apiModel.fetch();
    }
}
