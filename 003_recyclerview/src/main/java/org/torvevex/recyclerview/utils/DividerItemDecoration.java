/*
 * Draws row dividers without painting on the canvas. For each non-header row, it pads the trailing
 * edge of the row's view and sets the view's background color, so the padded strip shows as a
 * line. The padded edge follows the LinearLayoutManager orientation, and disabled rows get a color
 * faded toward a grey resource.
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
import org.torvevex.recyclerview.model.ViewModel;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    @ColorInt
    private final int dividerColor;
    private final int dividerSize;
    private final float colorRatio;

    /**
     * Uses a colorRatio of 0.5, which blends the divider color and the grey into an equal mix for
     * disabled rows.
     */
    public DividerItemDecoration(@ColorInt int dividerColor, int dividerSize) {
        this(dividerColor, dividerSize, 0.5f);
    }

    public DividerItemDecoration(@ColorInt int dividerColor, int dividerSize, float colorRatio) {
        this.dividerColor = dividerColor;
        this.dividerSize = dividerSize;
        this.colorRatio = colorRatio;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only ViewModel rows whose model is not a header section are changed, and outRect is
        // never touched, so no extra offset is added. setPadding sets all four sides, so any other
        // padding on the row becomes 0.
        if (view instanceof ViewModel && !((ViewModel) view).getModel().isHeaderSection()) {
            // The divider is drawn as padding filled with the background color
            if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
                view.setPadding(0, 0, 0, dividerSize);
            } else {
                view.setPadding(0, 0, dividerSize, 0);
            }

            view.setBackgroundColor(((ViewModel) view).getModel().isEnabled() ? dividerColor : ColorUtils.blendARGB(dividerColor, ContextCompat.getColor(parent.getContext(), R.color.torvevex_grey_transparent), colorRatio));
        }
    }

    /**
     * Any layout manager that is not a LinearLayoutManager makes this throw, so the decoration
     * fails on the first offset pass.
     */
    private int getOrientation(RecyclerView parent) {
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return layoutManager.getOrientation();
        } else {
            throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
    }
}
