/*
 * Shows a header row: the constructors inflate a header layout into this view, and bind() fills
 * its title from a HeaderRowItem. A disabled overlay appears when the bound item is not enabled.
 * The view hides itself when no item or model is bound. Click availability is read back from the
 * overlay's visibility, and changeDisabledLayoutVisibility keeps the overlay and the item's
 * enabled flag in step.
 */
package org.torvevex.recyclerview.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.torvevex.recyclerview.R;

public class DefaultHeaderViewModel extends BindableView<HeaderModel> {
    private View disabledLayout;
    private TextView headerTextView;

    public DefaultHeaderViewModel(Context context) {
        super(context);
        init();
    }

    public DefaultHeaderViewModel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DefaultHeaderViewModel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DefaultHeaderViewModel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor calls this, so disabledLayout and headerTextView are set before any bind
     * or click check.
     */
    private void init() {
        final LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root attaches the inflated children to this view, so the lookups below
        // search its own subtree.
        final View view = inflater.inflate(R.layout.view_model_header_view, this);

        disabledLayout = view.findViewById(R.id.disabled_layout);
        headerTextView = view.findViewById(R.id.header_view_title);
    }

    @CallSuper
    @Override
    public void bind(RowItem<HeaderModel> rowItem) {
        setModel(rowItem);

        // A null item, or one whose model is null, takes the else branch and hides the whole row.
        if (this.rowItem != null && this.rowItem.getModel() != null) {
            // For example, isEnabled() false makes the overlay VISIBLE, and isClickEnabled() then
            // returns false.
            disabledLayout.setVisibility(this.rowItem.isEnabled() ? GONE : VISIBLE);
            if (getVisibility() != VISIBLE) {
                setVisibility(VISIBLE);
            }

            // Other row item types only log, so the title keeps whatever text it had before.
            if (this.rowItem instanceof HeaderRowItem) {
                headerTextView.setText(((HeaderRowItem) this.rowItem).getHeader());
            } else {
                Log.i("bind", "UNKNOWN TYPE");
            }
        } else {
            setVisibility(GONE);
        }
    }

    public void swipedToLeft() {

    }

    public void swipedToRight() {

    }

    public void onViewClick(@NonNull HeaderModel model) {

    }

    public void onViewHeaderClick(@NonNull String header) {

    }

    /**
     * returns whether the onClick will be available
     */
    public boolean isClickEnabled() {
        // This reads the overlay state rather than the item, so it reflects the last bind or
        // change call.
        return disabledLayout.getVisibility() == GONE;
    }

    /**
     * changes the disabled layout visibility through the item param
     */
    public void changeDisabledLayoutVisibility(boolean isEnable) {
        // This needs a bound item, because a null rowItem throws here before the overlay is
        // touched.
        rowItem.setEnabled(isEnable);
        disabledLayout.setVisibility(isEnable ? GONE : VISIBLE);
    }
}
