/*
 * A FrameLayout holding one RowItem, shown only while that item carries a model. bind stores the
 * item through the overridable setModel, then sets the view VISIBLE or GONE. getModel reads
 * through the stored item.
 */
package org.torvevex.recyclerview.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * base view that hold model
 */
public class BindableView<MODEL extends Model> extends FrameLayout{

    /**
     * Null until bind is called; getModel then returns null.
     */
    protected RowItem<MODEL> rowItem;

    public BindableView(Context context) {
        super(context);
    }

    public BindableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BindableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument FrameLayout constructor exists only from Lollipop on.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BindableView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MODEL getModel() {
        if(rowItem != null) {
            return rowItem.getModel();
        }
        return null;
    }

    public RowItem<MODEL> getRowItem() {
        return rowItem;
    }

    protected void setModel(RowItem<MODEL> rowItem) {
        this.rowItem = rowItem;
    }

    /**
     * Passing null, or an item whose model is null, hides the view with GONE.
     */
    public void bind(RowItem<MODEL> rowItem) {
        setModel(rowItem);
        if(this.rowItem != null && this.rowItem.getModel() != null) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

}
