/*
 * Base row view: it inflates a shared frame, card or plain, holding a progress bar and a stub for
 * the subclass's feed layout, then lets subclasses find their views in initViews. bind stores the
 * row item and hides the view when the item or its model is null. Otherwise it applies the enabled
 * state as a grey overlay, shows the progress bar while loading, and either hides the feed for
 * header rows or binds it for view rows. Clicks go to onViewHeaderClick or onViewClick unless the
 * row is loading or disabled.
 */
package org.torvevex.recyclerview.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.Serializable;

import org.torvevex.recyclerview.R;

public abstract class ViewModel<MODEL extends Model & Serializable> extends BindableView<MODEL> {

    private ProgressBar progressBar;
    private FrameLayout rootView;
    private View inflatedFeedView;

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

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ViewModel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Runs from every constructor before subclass fields are assigned, so overrides of isCardView,
     * getFeedLayoutId, isViewClickableByDefault and initViews must not rely on subclass fields.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is inflated into this view, so the returned view is this ViewModel and the
        // lookups below search its children.
        View view = inflater.inflate(isCardView() ? R.layout.view_model_layout_view_cardview :
                R.layout.view_model_layout_view, this);

        rootView = ((FrameLayout) view.findViewById(R.id.viewmodel_root));

        progressBar = (ProgressBar) view.findViewById(R.id.view_layout_progressbar);

        ViewStub stubFeed = (ViewStub) view.findViewById(R.id.feed_layout);

        // Zero means no feed layout: the stub stays uninflated and inflatedFeedView stays null,
        // which bind checks.
        if (getFeedLayoutId() != 0) {
            stubFeed.setLayoutResource(getFeedLayoutId());
            inflatedFeedView = stubFeed.inflate();
        }

        if (isViewClickableByDefault()) MakeViewClickable();

        initViews(view);
    }

    public boolean isViewClickableByDefault() {
        return true;
    }

    // if you dont call this method when the user clicks on your custom view you should handle click
    public void MakeViewClickable() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClickEnabled()) return;


                // Header rows pass their header text and view rows their model; other row types
                // ignore the click.
                if (rowItem != null) {
                    if (rowItem instanceof HeaderRowItem) {
                        onViewHeaderClick(((HeaderRowItem) rowItem).getHeader());
                    } else if (rowItem instanceof ViewRowItem) {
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

        // Returns before the loading and enabled state are applied, so the previous overlay and
        // progress bar stay as they were.
        if (this.rowItem == null || this.rowItem.getModel() == null) {
            setVisibility(GONE);
            return;
        }

        changeDisableEnableStatus(this.rowItem.isEnabled());
        progressBar.setVisibility(this.rowItem.isLoading() ? VISIBLE : GONE);

        // A recycled view may have been hidden by an earlier bind with no model.
        if (getVisibility() != VISIBLE) setVisibility(VISIBLE);

        if (this.rowItem instanceof HeaderRowItem) {
            if (inflatedFeedView != null) inflatedFeedView.setVisibility(GONE);
        } else if (this.rowItem instanceof ViewRowItem) {
            bindFeedView(this.rowItem.getModel());
            if (inflatedFeedView != null) inflatedFeedView.setVisibility(VISIBLE);
        } else
            Log.i("bind", "UNKNOWN TYPE");
    }

    public abstract void bindFeedView(@NonNull MODEL model);

    public void initViews(View view) {

    }

    @LayoutRes
    public int getFeedLayoutId() {
        return 0;
    }

    public boolean isCardView() {
        return false;
    }

    public void swipedToLeft() {

    }

    public void swipedToRight() {

    }

    public void onViewClick(@NonNull MODEL model) {

    }

    public void onViewHeaderClick(@NonNull String header) {
    }

    /**
     * True only when the progress bar is hidden and the row is enabled.
     */
    public boolean isClickEnabled() {
        return progressBar.getVisibility() == GONE && rowItem.isEnabled();
    }

    /**
     * Saves the flag on the row item as well, so the next bind restores the same progress bar
     * state.
     */
    public void changeProgressBarVisibility(boolean status) {
        rowItem.setLoading(status);
        progressBar.setVisibility(status ? VISIBLE : GONE);
    }

    public void changeDisabledLayoutVisibility(boolean status) {
        rowItem.setEnabled(status);
        changeDisableEnableStatus(status);
    }

    /**
     * Disabled rows get a translucent grey foreground over the root frame; enabled rows clear it.
     */
    private void changeDisableEnableStatus(boolean isEnable) {
        rootView.setForeground(isEnable ? null :
                new ColorDrawable(ContextCompat.getColor(getContext(), R.color.torvevex_grey_transparent)));
    }
}
