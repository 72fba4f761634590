package org.torvevex.recyclerview.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A view bound to a single model. A null model hides it, while a non-null model leaves visibility
 * unchanged. TorvevexRecyclerView calls subscribe and unsubscribe together with its own.
 */
public class BindableView<MODEL extends Model> extends RelativeLayout {

    private MODEL model;

    public BindableView(Context context) {
        super(context);
    }

    public BindableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BindableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public BindableView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MODEL getModel() {
        return model;
    }

    public void setModel(MODEL model){
        this.model = model;
        if (model == null) setVisibility(GONE);
    }
    public void subscribe(){

    }

    public void unsubscribe(){

    }

}
