/*
 * Draws list dividers by padding each row and colouring its background, so the colour shows in the
 * padding gap; nothing is drawn on a canvas and outRect is left as it is. Rows that are ViewModel
 * views without a HeaderRowItem get bottom padding (vertical lists) or right padding (horizontal
 * lists) of dividerSize. Every other row gets zero padding.
 */
package org.torvevex.recyclerview.utils;

import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.torvevex.recyclerview.R;
import org.torvevex.recyclerview.model.HeaderRowItem;
import org.torvevex.recyclerview.model.ViewModel;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    @ColorInt
    private final int dividerColor;
    private final int dividerSize;
    /**
     * Blend weight passed to blendARGB: 0 keeps dividerColor, 1 gives the grey, and the default
     * 0.5 mixes them evenly.
     */
    private final float colorRatio;


    public DividerItemDecoration(@ColorInt final int dividerColor, final int dividerSize) {
        this(dividerColor, dividerSize, 0.5f);
    }

    public DividerItemDecoration(@ColorInt final int dividerColor, final int dividerSize, final float percentOfBlend) {
        this.dividerColor = dividerColor;
        this.dividerSize = dividerSize;
        this.colorRatio = percentOfBlend;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!(view instanceof ViewModel) || ((ViewModel) view).getRowItem() instanceof HeaderRowItem) {
            // Zeroing is needed because RecyclerView reuses views, and a reused view may still
            // carry divider padding from an earlier row.
            view.setPadding(0, 0, 0, 0);
        } else {
            // The divider is the row's background showing through the padding
            if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
                view.setPadding(0, 0, 0, dividerSize);
            } else {
                view.setPadding(0, 0, dividerSize, 0);
            }
            // Disabled rows get the divider color blended towards grey
            view.setBackgroundColor(((ViewModel) view).getRowItem().isEnabled()
                  ? dividerColor
                  : ColorUtils.blendARGB(dividerColor, ContextCompat.getColor(parent.getContext(), R.color.torvevex_grey_transparent), colorRatio));
        }
    }

    /**
     * Any layout manager that is not a LinearLayoutManager throws here, on the first offset
     * request.
     */
    private int getOrientation(RecyclerView parent) {
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return layoutManager.getOrientation();
        }
        else {
            throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
    }


}
