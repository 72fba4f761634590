package org.torvevex.recyclerview.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import org.torvevex.recyclerview.R;

/**
 * Row view that inflates a feed stub and a header stub once, then shows only one of them for each
 * bound model.
 */
public abstract class ViewModel <MODEL extends Model> extends BindableView<MODEL> {

    private static final int defaultHeaderLayout = R.layout.view_model_header_view;

    private View inflatedFeedView;
    private View inflatedHeaderView;
    private TextView headerTextView;

    public ViewModel(Context context) {
        super(context);
        init();
    }

    public ViewModel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewModel(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ViewModel(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Runs from the constructor, so overridden layout getters run before subclass fields are
     * initialised and should return constants.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_model_layout_view, this);

        ViewStub stubFeed = view.findViewById(R.id.feed_layout);
        // Zero means no feed layout: the stub stays uninflated and inflatedFeedView stays null,
        // which bind checks for.
        if(getFeedLayoutId() != 0) {
            stubFeed.setLayoutResource(getFeedLayoutId());
            inflatedFeedView = stubFeed.inflate();
        }

        ViewStub stubHeader = view.findViewById(R.id.header_layout);
        // headerTextView is only looked up for the default header; with a custom header it stays
        // null.
        if(getHeaderLayoutId() != 0) {
            stubHeader.setLayoutResource(getHeaderLayoutId());
            inflatedHeaderView = stubHeader.inflate();
        } else {
            // If no header layout is provided, inflate the default header view layout
            stubHeader.setLayoutResource(defaultHeaderLayout);
            inflatedHeaderView = stubHeader.inflate();
            headerTextView = view.findViewById(R.id.header_view_title);
        }

        // Called after both stubs are inflated so subclasses can find views inside them.
        initViews(view);
    }

    @Override
    @CallSuper // Subclasses must call super on this
    @SuppressWarnings("unchecked")
    public void bind(MODEL model) {
        setModel(model);
        setVisibility(View.VISIBLE);

        // Recycled views may have shown the other kind of row, so both visibilities are set on
        // every bind.
        if(model.isHeaderSection()) {
            if(inflatedFeedView != null) {
                inflatedFeedView.setVisibility(View.GONE);
            }

            if(inflatedHeaderView != null) {
                inflatedHeaderView.setVisibility(View.VISIBLE);
                // Mirrors the check in init: a nonzero id means a custom header exists and
                // headerTextView is null.
                if(getHeaderLayoutId() != 0) {
                    bindHeaderView(model);
                } else {
                    headerTextView.setText(model.getSectionHeaderText());
                }
            }
        } else {
            // Called even when no feed layout was inflated.
            bindFeedView(model);
            // Hide header section view
            if(inflatedHeaderView != null) {
                inflatedHeaderView.setVisibility(View.GONE);
            }
            if(inflatedFeedView != null) {
                inflatedFeedView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called when ViewModel is initialized. Subclasses can use this to find views and set layout parameters.
     *
     * @param view The rootView to the inflated layout
     */
    public void initViews(View view) {
    
    }

    /**
     * Layout that the implementing subclass wants to inflate
     */
    @LayoutRes
    public int getFeedLayoutId() {
        return 0;
    }

    /**
     * Header layout that the implementing subclass wants to inflate
     */
    @LayoutRes
    public int getHeaderLayoutId() {
        return 0;
    }

    /**
     * Binds the data model to the inflated Feed View
     *
     * @param model The data model to bind
     */
    public abstract void bindFeedView(MODEL model);

    /**
     * Binds the data model to the inflated Header View.
     * Only called when a custom header layout is provided via getHeaderLayoutId();
     * otherwise the default header layout's title is set to the section header text.
     *
     * @param model The data model to bind
     */
    public void bindHeaderView(MODEL model) {

    }
}
