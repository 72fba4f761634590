package org.torvevex.recyclerview.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Serializable;

import org.torvevex.recyclerview.R;

public abstract class ViewModel<MODEL extends Model & Serializable>
        extends BindableView<MODEL> {

    private static final int defaultHeaderLayout = R.layout.view_model_header_view;
    private View inflatedFeedView;
    private View inflatedHeaderView;
    private View disabledLayout;
    private ProgressBar progressBar;
    private TextView headerTextView;

    public ViewModel(Context context) {
        super(context);
        init();
    }

    public ViewModel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewModel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Class constructor for SDK>=21
     */
    @TargetApi(21)
    public ViewModel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Runs from every constructor, before any subclass field is set, so the overridden layout id
     * getters must return constants rather than read subclass state.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view returns this view, so lookups below search the whole inflated
        // tree.
        View view = inflater.inflate(R.layout.view_model_layout_view, this);
        disabledLayout = view.findViewById(R.id.disabled_layout);
        progressBar = (ProgressBar) view.findViewById(R.id.view_layout_progressbar);
        //inflate feed resource
        ViewStub stubFeed = (ViewStub) view.findViewById(R.id.feed_layout);
        // A zero feed id leaves the stub uninflated and inflatedFeedView null, which bind checks
        // before touching it.
        if(getFeedLayoutId() != 0) {
            stubFeed.setLayoutResource(getFeedLayoutId());
            inflatedFeedView = stubFeed.inflate();
        }
        //inflate header resource
        ViewStub stubHeader = (ViewStub) view.findViewById(R.id.header_layout);
        if (getHeaderLayoutId() != 0) {
            stubHeader.setLayoutResource(getHeaderLayoutId());
            inflatedHeaderView = stubHeader.inflate();
        } else {
            // The header stub is always inflated; only the default header provides headerTextView,
            // so bind must see the same getHeaderLayoutId value as here.
            stubHeader.setLayoutResource(defaultHeaderLayout);
            inflatedHeaderView = stubHeader.inflate();
            headerTextView = (TextView) view.findViewById(R.id.header_view_title);
        }
        //check if this view should be clickable
        if (isViewClickableByDefault()) {
            MakeViewClickable();
        }
        //call other views initialization
        initViews(view);
    }

    /**
     * override this method and return false if you don't want this view to be clickable
     */
    public boolean isViewClickableByDefault() {
        return true;
    }

    /**
     * make this model clickable
     */
    public void MakeViewClickable() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row item is read when the click happens, so the listener follows whatever
                // was bound last.
                if (!isClickEnabled()) {
                    return;
                }
                if (rowItem != null) {
                    if(rowItem instanceof HeaderRowItem) {
                        onViewHeaderClick(((HeaderRowItem) rowItem).getHeader());
                    } else if(rowItem instanceof ViewRowItem) {
                        onViewClick(rowItem.getModel());
                    }
                }
            }
        });
    }

    @Override
    @CallSuper
    public void bind(RowItem<MODEL> rowItem) {
        setModel(rowItem);
        // A recycled view with no row or no model is hidden entirely instead of showing stale
        // content.
        if (this.rowItem == null || this.rowItem.getModel() == null) {
            setVisibility(View.GONE);
            return;
        }
        disabledLayout.setVisibility(this.rowItem.isEnabled() ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(this.rowItem.isLoading() ? View.VISIBLE : View.GONE);
        // An earlier bind may have hidden this view, so it is shown again here.
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
        if (this.rowItem instanceof HeaderRowItem) {
            if(inflatedFeedView != null) {
                inflatedFeedView.setVisibility(View.GONE);
            }
            if(inflatedHeaderView != null) {
                inflatedHeaderView.setVisibility(View.VISIBLE);
                // Must match the branch taken in init, since headerTextView is null when a custom
                // header layout is used.
                if(getHeaderLayoutId() != 0) {
                    bindHeaderView(((HeaderRowItem) this.rowItem).getHeader());
                } else {
                    headerTextView.setText(((HeaderRowItem) this.rowItem).getHeader());
                }
            }
        } else if (this.rowItem instanceof ViewRowItem) {
            bindFeedView(this.rowItem.getModel());
            if(inflatedHeaderView != null) {
                inflatedHeaderView.setVisibility(View.GONE);
            }
            if(inflatedFeedView != null) {
                inflatedFeedView.setVisibility(View.VISIBLE);
            }
        } else {
            // Other row item types leave both inner views in whatever state the previous bind set.
            Log.wtf("bind", "UNKNOWN TYPE");
        }
    }

    /**
     * override this method in order to bind the feed data to its view
     */
    public abstract void bindFeedView(@NonNull final MODEL model);

   /**
     * override this method in order to inflate the custom header view
     */
    @LayoutRes
    public int getHeaderLayoutId() {
        return 0;
    }

    /**
     * override this method in order to bind the header to the custom header view
     */
    public void bindHeaderView(@NonNull final String header) {

    }

    /**
     * override this method in order to inflate the custom feed view
     */
    @LayoutRes
    public int getFeedLayoutId() {
        return 0;
    }

    /**
     * override this method in order to initialize the inner views
     */
    public void initViews(View view) {

    }

    /**
     * override this method in order to know when the model is swiped to the right
     */
    public void swipedToRight() {
    }

    /**
     * override this method in order to know when the model is swiped to the left
     */
    public void swipedToLeft() {
    }

    /**
     * override this method in order to know when the model is clicked
     */
    public void onViewClick(@NonNull final MODEL model) {
    }

    /**
     * override this method in order to know when the header is clicked
     */
    public void onViewHeaderClick(@NonNull final String header) {
    }

    /**
     * whether the click of the view is enabled or disabled
     */
    public boolean isClickEnabled() {
        // A click only gets through while both the progress bar and the disabled overlay are gone.
        return progressBar.getVisibility() == GONE &&
                disabledLayout.getVisibility() == GONE;
    }

    /**
     * change progress bar visibility
     */
    public void changeProgressBarVisibility(boolean show) {
        // Requires a prior bind, because rowItem is read without a null check.
        rowItem.setLoading(show);
        progressBar.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * change disabled layout visibility: true marks the row enabled and hides the overlay
     */
    public void changeDisabledLayoutVisibility(boolean show) {
        rowItem.setEnabled(show);
        disabledLayout.setVisibility(show ? GONE : VISIBLE);
    }
}
