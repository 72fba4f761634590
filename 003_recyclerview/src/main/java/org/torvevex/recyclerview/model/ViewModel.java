package org.torvevex.recyclerview.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import org.torvevex.recyclerview.R;

/**
 * Custom view class that changes the view based on data received from data model
 * <p>
 */
public abstract class ViewModel<MODEL extends Model> extends BindableView<MODEL> {

    private View disabledLayout;
    private View inflatedFeedView;
    private View inflatedHeaderView;
    private TextView headerTextView;
    /**
     * Used when getHeaderLayoutId() returns 0.
     */
    private static final int defaultHeaderLayout = R.layout.view_model_header_view;

    /**
     * Constructor function for ViewModel
     *
     * @param context Context for inflating layouts
     */
    public ViewModel(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor function for ViewModel
     *
     * @param context  Context for inflating layouts
     * @param attrs    attributes set for item view
     */
    public ViewModel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    /**
     * Constructor function for ViewModel
     *
     * @param context  Context for inflating layouts
     * @param attrs    attributes set for item view
     * @param defStyle default style attribute of inflated item view
     */
    public ViewModel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * @param context  Context for inflating layouts
     * @param attrs    attributes set for item view
     * @param defStyle default style attribute of inflated item view
     * @param defStyleRes default resource of style
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ViewModel(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    /**
     * Runs from the constructor, before subclass fields are initialized. Overrides of the layout
     * getters, isViewClickableByDefault and initViews must not rely on those fields.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with this view as the attached root, so the returned view is this view.
        View view = inflater.inflate(R.layout.view_model_layout_view, this);
        disabledLayout = view.findViewById(R.id.disabled_layout);
        ViewStub stubFeed = (ViewStub) view.findViewById(R.id.feed_layout);
        // With 0, no feed view is inflated and inflatedFeedView stays null, so bind skips it.
        if (getFeedLayoutId() != 0) {
            stubFeed.setLayoutResource(getFeedLayoutId());
            inflatedFeedView = stubFeed.inflate();
        }

        ViewStub stubHeader = (ViewStub) view.findViewById(R.id.header_layout);
        // The header stub is always inflated. headerTextView is set only for the default layout,
        // which must contain header_view_title.
        if (getHeaderLayoutId() != 0) {
            stubHeader.setLayoutResource(getHeaderLayoutId());
            inflatedHeaderView = stubHeader.inflate();
        }else {
            stubHeader.setLayoutResource(defaultHeaderLayout);
            inflatedHeaderView = stubHeader.inflate();
            headerTextView =(TextView) view.findViewById(R.id.header_view_title);
        }

        if(isViewClickableByDefault())
            MakeViewClickable();

        // Receives this view, after both stubs are inflated.
        initViews(view);

    }

    /**
     * if this function return true then the view is clickable and clicking the view is going to call one of the {@link #onViewClick(Model)} or {@link #onViewHeaderClick(Model)} functions.
     */
    public boolean isViewClickableByDefault() {
        return true;
    }

    public void MakeViewClickable(){
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks while no model is bound do nothing.
                if (model != null){
                    // isHeaderSection() decides which of the two click callbacks runs.
                    if(model.isHeaderSection())
                        onViewHeaderClick(model);
                    else
                        onViewClick(model);
                }
            }
        });
    }

    @Override
    @CallSuper
    public void bind(MODEL value) {
        setModel(value);
        // A null model hides the whole item and returns before any child view is touched.
        if (model == null) {
            setVisibility(GONE);
            return;
        }
        // The overlay shows only for disabled models. Visibility is reset on every bind because
        // views are reused.
        disabledLayout.setVisibility(model.isEnabled()?GONE:VISIBLE);
        if (getVisibility() != VISIBLE)
            setVisibility(VISIBLE);
        if (model.isHeaderSection()) {
            if (inflatedFeedView != null)
                inflatedFeedView.setVisibility(GONE);
            if (inflatedHeaderView != null) {
                inflatedHeaderView.setVisibility(VISIBLE);
                // A custom header layout is bound through bindHeaderView. The default layout only
                // gets the section text.
                if (getHeaderLayoutId() != 0) {
                    bindHeaderView(model);
                }else {
                    headerTextView.setText(model.getSectionHeaderText());
                }
            }
        } else {
            // Only non-header models reach bindFeedView, and it runs before the feed view is made
            // visible.
            bindFeedView(model);
            if (inflatedHeaderView != null)
                inflatedHeaderView.setVisibility(GONE);
            if (inflatedFeedView != null)
                inflatedFeedView.setVisibility(VISIBLE);
        }
    }

    /**
     * @return layout resource id of your view model.
     */
    @LayoutRes
    public int getFeedLayoutId() {
        // 0 means no feed layout is inflated.
        return 0;
    }
    /**
     * @return layout resource id of your header view model.
     */
    @LayoutRes
    public int getHeaderLayoutId() {
        return 0;
    }

    /**
     * @param model model to bind view with
     */
    public abstract void bindFeedView(@NonNull MODEL model);

    /**
     * @param model model to bind view with
     */
    public void bindHeaderView(@NonNull MODEL model) {
    }

    /**
     * You can initilize all views here. This function has been called in construction of class;
     */
    public void initViews(View view) {
    }

    /**
     * If a a view is swiped into left call this function
     */
    public void swipedToLeft() {
    }
    /**
     * If a a view is swiped into right call this function
     */
    public void swipedToRight() {
    }

    /**
     * If a view by default is clickable then if user clicks the view again this function will be called
     */
    public void onViewClick(@NonNull MODEL model) {
    }


    /**
     * If a header section view by default is clickable then if user clicks the view again this function will be called
     */
    public void onViewHeaderClick(@NonNull MODEL model) {
    }

}
