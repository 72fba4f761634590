package org.torvevex.recyclerview.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import org.torvevex.recyclerview.R;

/**
 * Basic ViewModel class that extends from a BindableView
 *
 * It assumes that every feed view should eventually have a header
 */
public abstract class ViewModel<MODEL extends Model> extends BindableView<MODEL> {

    private static final int defaultHeaderLayout = R.layout.view_model_header_view;

    private View inflatedFeedView;
    private CardView inflatedFeedViewCardView;
    private View inflatedHeaderView;
    //in case we are using the DefaultHeaderLayout, we will have the headerTextView
    private TextView headerTextView;


    /**
     * Constructors call init(), so every overridable hook below runs before subclass fields are
     * assigned and must not depend on subclass instance state.
     */
    @TargetApi(21)
    public ViewModel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public ViewModel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ViewModel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewModel(Context context) {
        super(context);
        init();
    }

    private void init() {


        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout to this view and returns this, so view
        // is the ViewModel itself.
        View view = inflater.inflate(isUsingCardView() ? R.layout.view_model_layout_with_cardview_view :R.layout.view_model_layout_view, this);


        ViewStub stub_feed = (ViewStub) view.findViewById(R.id.feed_layout);
        // A feed layout id of 0 leaves the stub uninflated and inflatedFeedView null.
        if (getFeedLayoutId() != 0) {
            stub_feed.setLayoutResource(getFeedLayoutId());
            inflatedFeedView = stub_feed.inflate();
        }

        ViewStub stub_header = (ViewStub) view.findViewById(R.id.header_layout);
        if (getHeaderLayoutId() != 0) {
            stub_header.setLayoutResource(getHeaderLayoutId());
            inflatedHeaderView = stub_header.inflate();

        }
        else {

            // The header stub is always inflated; the default layout is used when no header layout
            // id is given.
            stub_header.setLayoutResource(defaultHeaderLayout);
            inflatedHeaderView = stub_header.inflate();
            headerTextView = (TextView) view.findViewById(R.id.header_view_title);

        }

        // This is null unless the inflated layout contains the card, and configureCardView is then
        // skipped.
        inflatedFeedViewCardView = (CardView) view.findViewById(R.id.feed_layout_cardview);
        if (inflatedFeedViewCardView != null) {

            configureCardView(inflatedFeedViewCardView);
        }

        if (isViewClickableByDefault())
            MakeViewClickable();




        // Runs last, so both stubs are already replaced and their children can be looked up.
        initViews(view);

    }


    public boolean isViewClickableByDefault() {

        return true;
    }

    public void MakeViewClickable(){
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clicks before bind, or after bind(null), are ignored.
                if (getModel() != null) {

                    onViewClick(getModel());
                }
            }
        });

    }


    @Override
    @CallSuper
    public void bind(MODEL model) {

        setModel(model);

        // Reset visibility
        if (getModel() == null) {
            // A null model hides the whole row.
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);

            // Header rows hide the feed and card; feed rows do the reverse.
            if (model.isHeaderSection()) {

                if (inflatedFeedView != null)
                    inflatedFeedView.setVisibility(GONE);

                if (inflatedFeedViewCardView != null)
                    inflatedFeedViewCardView.setVisibility(GONE);

                if (inflatedHeaderView != null) {

                    inflatedHeaderView.setVisibility(VISIBLE);

                    // getHeaderLayoutId is read again here, so it must return the same value as
                    // during init; headerTextView is only set when it returned 0.
                    if (getHeaderLayoutId() != 0) {
                        bindHeaderView(model);

                    }
                    else {

                        //we are using the default header layout
                        headerTextView.setText(model.getSectionHeaderText());
                    }

                }


            } else {

                // Called even when no feed layout was inflated.
                bindFeedView(model);

                if (inflatedHeaderView != null)
                    inflatedHeaderView.setVisibility(GONE);

                if (inflatedFeedView != null)
                    inflatedFeedView.setVisibility(VISIBLE);

                if (inflatedFeedViewCardView != null)
                    inflatedFeedViewCardView.setVisibility(VISIBLE);

            }
        }

    }

    /**
     * Called once the layout has been inflated, to set up the child views.
     *
     * @param view the inflated root view
     */
    public void initViews(View view){}


    /**
     * Returns if we are using cardview as the top view container
     *
     * @return if we are using cardview
     */
    public boolean isUsingCardView(){
        return false;
    }

    /**
     * Configures the cardview, if we are not using it, this method will not be triggered
     */
    public void configureCardView(@NonNull CardView cardview) {

    }

    @LayoutRes
    public int getFeedLayoutId() {
        return 0;
    }

    @LayoutRes
    public int getHeaderLayoutId() {

        return 0;
    }


    /**
     * Binds the feed-model into a view
     *
     * @param model the model with the adapter's feed data.
     */
    public abstract void bindFeedView(@NonNull MODEL model);

    /**
     * by default, this does nothing. Override if it feed has headers
     * @param model the header section's data
     */
    public void bindHeaderView(@NonNull MODEL model){


    }

    /**
     * Handles the clicks on each feed view
     *
     * @param model   view's data
     */
    public abstract void onViewClick(@NonNull MODEL model);

    public void swipedToLeft() {

    }

    public void swipedToRight() {

    }
}
