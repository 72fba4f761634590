/*
 * Base item view that inflates a shared frame holding a disabled overlay, a progress bar and a
 * stub for the subclass layout, then shows or hides those parts as rows are bound. Every
 * constructor ends in init, which inflates the frame, inflates the stub when getFeedLayoutId is
 * nonzero, may install a click listener and lets subclasses find their views in initViews. bind
 * hides the view for an empty row, mirrors the row's enabled and loading flags, and passes
 * ViewRowItem models to bindFeedView. Clicks are dropped while the overlay or progress bar shows.
 */
package org.torvevex.recyclerview.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;

import java.io.Serializable;

import org.torvevex.recyclerview.R;

public abstract class ViewModel<MODEL extends Model & Serializable> extends BindableView<MODEL> {

    /**
     * Stays null when no feed layout is given, so bind checks it before use.
     */
    private View inflatedFeedView;
    private View disabledLayout;
    private ProgressBar progressBar;

    public ViewModel(Context context) {
        super(context);
        init();
    }

    public ViewModel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewModel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ViewModel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Inflating with this view as root attaches the frame as its child and returns this view,
        // so the lookups search inside it.
        LayoutInflater inflater= (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view= inflater.inflate(R.layout.view_model_layout_view, this);

        disabledLayout= view.findViewById(R.id.disabled_layout);
        progressBar= (ProgressBar)view.findViewById(R.id.view_layout_progressbar);
        ViewStub stubFeed = (ViewStub) view.findViewById(R.id.feed_layout);
        // getFeedLayoutId and initViews run during construction, before a subclass's field
        // initializers, so overrides must not depend on those fields.
        if(getFeedLayoutId() != 0) {
            stubFeed.setLayoutResource(getFeedLayoutId());
            inflatedFeedView = stubFeed.inflate();
        }
        if(isViewClickableByDefault()) {
            MakeViewClickable();
        }
        // Runs last so subclasses see both the frame and their inflated feed layout.
        initViews(view);
    }

    public boolean isViewClickableByDefault() {
        return true;
    }

    public void MakeViewClickable() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gated on the visible overlay and progress bar rather than on the row flags
                // directly.
                if(!isClickEnabled()) { return; }
                // Headers report their header text and view rows their model; other row kinds and
                // an unbound view ignore the click.
                if(rowItem != null) {
                    if(rowItem instanceof HeaderRowItem) {
                        onViewHeaderClick(((HeaderRowItem)rowItem).getHeader());
                    } else if(rowItem instanceof ViewRowItem) {
                        onViewClick(rowItem.getModel());
                    }
                }
            }
        });
    }

    @CallSuper
    @Override
    public void bind(RowItem<MODEL> rowItem) {
        setModel(rowItem);
        // A missing row or model sets the view to GONE so an empty slot takes no space.
        if(this.rowItem == null || this.rowItem.getModel() == null) {
            setVisibility(GONE);
            return;
        }
        disabledLayout.setVisibility(this.rowItem.isEnabled() ? GONE : VISIBLE);
        progressBar.setVisibility(this.rowItem.isLoading() ? VISIBLE : GONE);
        // Restores a recycled view that an earlier empty row had hidden.
        if(getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
        // For headers the feed part is hidden and bindFeedView is not called.
        if(this.rowItem instanceof HeaderRowItem) {
            if(inflatedFeedView != null) {
                inflatedFeedView.setVisibility(GONE);
            }
        } else if(this.rowItem instanceof ViewRowItem) {
            bindFeedView(this.rowItem.getModel());
            if(inflatedFeedView != null) {
                inflatedFeedView.setVisibility(VISIBLE);
            }
        } else {
            Log.i("bind", "UNKNOWN TYPE");
        }
    }

    /**
     * Called only for ViewRowItem rows that have a non-null model.
     */
    public abstract void bindFeedView(@NonNull MODEL model);

    public void initViews(View view) { }

    @LayoutRes
    public int getFeedLayoutId() {
        return 0;
    }

    public void swipedToLeft() { }

    public void swipedToRight() { }

    public void onViewClick(@NonNull MODEL model) { }

    public void onViewHeaderClick(@NonNull String header) { }

    public boolean isClickEnabled() {
        // For example, a row bound with loading true shows the progress bar, so clicks are ignored
        // until it is hidden again.
        return progressBar.getVisibility() == GONE && disabledLayout.getVisibility() == GONE;
    }

    public void changeProgressBarVisibility(boolean visibility) {
        // The flag is written back to the row so a later rebind of that row shows the same state;
        // a row must be bound first.
        rowItem.setLoading(visibility);
        progressBar.setVisibility(visibility ? VISIBLE : GONE);
    }

    public void changeDisabledLayoutVisibility(boolean isEnable) {
        rowItem.setEnabled(isEnable);
        // Unlike bind, this changes the row too, so the adapter's next bind of the row keeps the
        // new state.
        disabledLayout.setVisibility(isEnable ? GONE : VISIBLE);
    }
}
