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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import org.torvevex.recyclerview.R;

/**
 * Base View for binding model data to view
 */
public abstract class ViewModel<MODEL extends Model> extends BindableView<MODEL> {


    private ProgressBar progressBar;
    private View disableClickView;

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
     * initial base view objects like progress and etc
     */
    private void init() {

        // Runs inside the ViewModel constructor, before a subclass's field initializers and
        // constructor body. Overrides of getFeedLayoutId, isViewClickableByDefault and initViews
        // must therefore not depend on subclass fields.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this FrameLayout, so the returned view is this view itself,
        // not the layout root.
        final View contentView = inflater.inflate(getFeedLayoutId(), this);

        //make embedded progressbar & disableClickView views
        progressBar = new ProgressBar(getContext());
        progressBar.setVisibility(View.GONE);
        // Added after the content, so FrameLayout draws it centred on top of the content.
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        disableClickView = new View(getContext());
        disableClickView.setVisibility(View.GONE);
        disableClickView.setClickable(true);
        // A full-size clickable overlay added last. When visible it takes the touches, so neither
        // the content nor this view's click listener reacts.
        addView(disableClickView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        //make current view as clickable based on isViewClickableByDefault
        if(isViewClickableByDefault()) { MakeViewClickable(); }
        initViews(contentView);
    }

    /**
     * if this function return true, view is clickable by default and onViewClick will be called
     * based on item(RowItem or HeaderRowItem)
     */
    public boolean isViewClickableByDefault() {
        return true;
    }

    /**
     * make the view as clickable and pass rowItem base on it's type to children view model
     */
    public void MakeViewClickable(){
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Header rows receive their header text and ViewRowItem rows their model. Any
                // other row type is ignored.
                if(rowItem != null) {
                    if(rowItem instanceof HeaderRowItem) {
                        onViewHeaderClick(((HeaderRowItem) rowItem).getHeader());
                    } else if (rowItem instanceof ViewRowItem){
                        onViewClick(rowItem.getModel());
                    }
                }
            }
        });
    }

    /**
     * Bind RowItem to view component
     */
    @CallSuper
    @Override
    public void bind(RowItem<MODEL> rowItem) {
        // The row is stored first because preparePreventClickView reads it.
        setModel(rowItem);
        if(this.rowItem != null && this.rowItem.getModel() != null) {
            setVisibility(View.VISIBLE);
            changeDisableEnableStatus(this.rowItem.isEnabled());
            progressBar.setVisibility((this.rowItem.isLoading()) ? View.VISIBLE : View.GONE);
            preparePreventClickView();
            bindFeedView(this.rowItem.getModel());
        } else {
            setVisibility(View.GONE);
        }
    }

    /**
     * Bind model data to view
     * @param model
     */
    public abstract void bindFeedView(@NonNull MODEL model);

    /**
     * Initialize view objects like finding views on the page
     * @param view
     */
    public void initViews(View view){}

    /**
     *
     * @return view layout id
     */
    public @LayoutRes abstract int getFeedLayoutId();

    /**
     * do swipe work from left
     * to enable this action you need implement canSwipeFromLeft
     * @param position adapter position of the swiped row
     */
    public void swipedFromLeft(int position){}

    /**
     * do swipe work from right
     * to enable this action you need implement canSwipeFromRight
     * @param position adapter position of the swiped row
     */
    public void swipedFromRight(int position){}

    /**
     * make left swipe enabled
     * @return boolean that indicate whether view can swipe from left or not
     */
    public boolean canSwipeFromLeft() {return false;}

    /**
     * make right swipe enabled
     * @return boolean that indicate whether view can swipe from right or not
     */
    public boolean canSwipeFromRight() {return false;}

    /**
     * call on item click as the result of clickable view
     * @param model RowItem model
     */
    public void onViewClick(@NonNull MODEL model){};

    /**
     * call on header click as the result of clickable view
     * @param header header title
     */
    public void onViewHeaderClick(@NonNull String header) {}

    /**
     * this function would return view is enabled or not
     */
    public boolean isViewEnabled() {
        // Reads the overlay's visibility, so this also returns false while the row is loading, not
        // only when it is disabled.
        return disableClickView.getVisibility() == GONE;
    }

    /**
     * Change progressbar status (show or hide) - enable and disable prevent click functionality
     * @param isVisible progress bar is visible or not
     */
    public void changeProgressBarVisibility(boolean isVisible) {
        // The flag is stored on the row so it survives rebinding and preparePreventClickView sees
        // it. A row must be bound before calling this.
        rowItem.setLoading(isVisible);
        preparePreventClickView();
        progressBar.setVisibility((isVisible ? View.VISIBLE : View.GONE));
    }

    /**
     * Enabled and disable current view by enabling disableClickView
     * @param isEnabled view is enabled or not
     */
    public void changeDisabledLayoutVisibility(boolean isEnabled) {
        // Stored on the row in the same way. The foreground tint changes, but the progress bar
        // does not.
        rowItem.setEnabled(isEnabled);
        preparePreventClickView();
        changeDisableEnableStatus(isEnabled);
    }

    /**
     * check's for loading and enabled, disable status and prepare disableClickView
     */
    private void preparePreventClickView() {
        // The overlay shows while loading or disabled, and hides only when both are cleared.
        disableClickView.setVisibility((rowItem.isLoading() || !rowItem.isEnabled()) ? View.VISIBLE : View.GONE);
    }

    /**
     * change foreground status based on isEnabled or not
     * @param isEnabled view is enabled or not
     */
    private void changeDisableEnableStatus(boolean isEnabled) {
        // Passing null removes the disabled tint.
        setForeground((isEnabled) ? null : new ColorDrawable(ContextCompat.getColor(getContext(), R.color.disabled_color)));
    }

}
