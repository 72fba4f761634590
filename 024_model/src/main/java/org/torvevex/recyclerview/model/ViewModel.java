/*
 * Builds a list item view whose content swaps between a feed layout and a section header layout,
 * both inflated once into stubs of a shared container. Construction inflates the container and the
 * stubs, then hands the root to initViews. Each bind call stores the model and hides the item for
 * null. Otherwise it shows a disabled overlay for models that are not enabled and shows either the
 * header or the feed, delegating content to bindHeaderView or bindFeedView.
 */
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

public abstract class ViewModel<MODEL extends Model> extends BindableView<MODEL> {

    /**
     * Fallback header layout, inflated when getHeaderLayoutId returns 0; its title view becomes
     * headerTextView.
     */
    private static final @LayoutRes int defaultHeaderLayout = R.layout.view_model_header_view;

    private View disabledLayout;
    private View inflatedFeedView;
    private View inflatedHeaderView;
    /**
     * Assigned only when the default header layout is used, and stays null for a custom header
     * layout.
     */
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

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ViewModel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_model_layout_view, this);
        disabledLayout = view.findViewById(R.id.disabled_layout);

        final ViewStub stubFeed = (ViewStub) view.findViewById(R.id.feed_layout);
        // A zero id leaves the feed stub uninflated and inflatedFeedView null, which bind checks
        // for before changing visibility.
        if(getFeedLayoutId() != 0) {
            stubFeed.setLayoutResource(getFeedLayoutId());
            inflatedFeedView = stubFeed.inflate();
        }

        final ViewStub stubHeader = (ViewStub) view.findViewById(R.id.header_layout);
        if(getHeaderLayoutId() != 0) {
            stubHeader.setLayoutResource(getHeaderLayoutId());
            inflatedHeaderView = stubHeader.inflate();
        } else {
            stubHeader.setLayoutResource(defaultHeaderLayout);
            inflatedHeaderView = stubHeader.inflate();
            headerTextView = (TextView) view.findViewById(R.id.header_view_title);
        }

        // Runs after both stubs are inflated, so subclasses can look up views inside them.
        initViews(view);
    }

    @CallSuper
    @Override
    public void bind(MODEL model) {
        this.setModel(model);

        // A null model hides the whole item and returns before any child view or subclass hook is
        // touched.
        if(this.model == null){
            setVisibility(GONE);
            return;
        }
        disabledLayout.setVisibility(this.model.isEnabled() ? GONE : VISIBLE);

        if(getVisibility() != VISIBLE)
            setVisibility(VISIBLE);

        if(this.model.isHeaderSection()){

            if(inflatedFeedView != null) {
                inflatedFeedView.setVisibility(GONE);
            }
            if(inflatedHeaderView != null) {
                inflatedHeaderView.setVisibility(VISIBLE);
                // Repeats the zero test from init, so headerTextView is only used when the default
                // header layout was inflated.
                if(getHeaderLayoutId()!=0){
                    bindHeaderView(this.model);
                }else
                headerTextView.setText(this.model.getSectionHeaderText());
            }

        }else {
            // Feed content is bound before the header is hidden and the feed shown.
            bindFeedView(this.model);
            if(inflatedHeaderView != null)
                inflatedHeaderView.setVisibility(GONE);
            if(inflatedFeedView != null)
                inflatedFeedView.setVisibility(VISIBLE);
        }
    }

    public void swipedToLeft(){
    }

    public void swipedToRight(){
    }

    public void initViews(View view){

    }

    /**
     * Called only with a non-null model that is not a header section.
     */
    public abstract void bindFeedView(@NonNull MODEL model);

    public void bindHeaderView(@NonNull MODEL model){}

    @LayoutRes
    public int getFeedLayoutId(){
        return 0;
    }

    @LayoutRes
    public int getHeaderLayoutId(){
        return 0;
    }
}
