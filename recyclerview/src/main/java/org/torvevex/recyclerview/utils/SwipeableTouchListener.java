/*
 * ItemTouchHelper callback that allows swiping but no dragging on adapter rows. For each row it
 * takes the allowed directions from the row's view model, forwards a finished swipe to that view
 * model with the adapter position, and turns off an optional SwipeRefreshLayout while a swipe is
 * active. It also paints the configured background and a centered icon behind the sliding row.
 */
package org.torvevex.recyclerview.utils;

import android.graphics.Canvas;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import org.torvevex.recyclerview.adapter.RecyclerAdapter;
import org.torvevex.recyclerview.model.SwipeConfig;

public class SwipeableTouchListener extends ItemTouchHelper.SimpleCallback {

    private SwipeConfig swipeConfig;
    private SwipeRefreshLayout swipeRefreshLayout;

    public SwipeableTouchListener(int dragDirs, int swipeDirs, SwipeConfig swipeConfig, SwipeRefreshLayout swipeRefreshLayout) {
        super(dragDirs, swipeDirs);
        this.swipeConfig = swipeConfig;
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false refuses every drag move, so rows are never reordered.
        return false;
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Non-adapter holders and disabled rows get 0, which blocks swiping. The mapping crosses
        // over: canSwipeFromLeft enables RIGHT, because a swipe that starts at the left edge moves
        // the row rightwards. When both flags are true the result is RIGHT|LEFT.
        if (viewHolder instanceof RecyclerAdapter.ViewHolder && ((RecyclerAdapter.ViewHolder) viewHolder).getViewmodel().isViewEnabled()) {

            return (((RecyclerAdapter.ViewHolder) viewHolder).getViewmodel().canSwipeFromLeft() ? ItemTouchHelper.RIGHT : 0) |
                    (((RecyclerAdapter.ViewHolder) viewHolder).getViewmodel().canSwipeFromRight() ? ItemTouchHelper.LEFT : 0);
        } else
            return 0;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

        if (!(viewHolder instanceof RecyclerAdapter.ViewHolder)) return;

        // LEFT calls swipedFromRight and RIGHT calls swipedFromLeft, matching the mapping in
        // getSwipeDirs; any other direction value is ignored.
        switch (swipeDir) {
            case ItemTouchHelper.LEFT:
                ((RecyclerAdapter.ViewHolder) viewHolder).getViewmodel().swipedFromRight(viewHolder.getAdapterPosition());
                break;
            case ItemTouchHelper.RIGHT:
                ((RecyclerAdapter.ViewHolder) viewHolder).getViewmodel().swipedFromLeft(viewHolder.getAdapterPosition());
                break;
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Super runs first so ItemTouchHelper's own selection handling happens. Refresh is turned
        // back on once the state leaves swipe, for example at ACTION_STATE_IDLE after release, so
        // the refresh gesture cannot start while a row is being swiped.
        super.onSelectedChanged(viewHolder, actionState);
        if (swipeRefreshLayout == null) return;
        boolean swiping = actionState == ItemTouchHelper.ACTION_STATE_SWIPE;
        swipeRefreshLayout.setEnabled(!swiping);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;

        // NO_POSITION means the holder has no adapter position. Returning before super also skips
        // the row's translation for this frame.
        if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
            return;
        }
        // A negative dX slides the row left and uncovers its right side, so the right-side config
        // applies. The background spans from the row's right edge back by |dX|: with right 1080
        // and dX -200 it covers 880 to 1080.
        if (dX < 0) { // Swiping to the left
            if (swipeConfig.getRightSwipeConfig() != null) {

                swipeConfig.getRightSwipeConfig().getBackground().setBounds(itemView.getRight() + (int) dX,
                        itemView.getTop(),
                        itemView.getRight(),
                        itemView.getBottom());

                swipeConfig.getRightSwipeConfig().getBackground().draw(c);

                int itemHeight = itemView.getBottom() - itemView.getTop();
                int intrinsicWidth = swipeConfig.getRightSwipeConfig().getIcon().getIntrinsicWidth();
                int intrinsicHeight = swipeConfig.getRightSwipeConfig().getIcon().getIntrinsicHeight();

                // The icon sits at the margin in from the right edge and is centered vertically:
                // with a row height of 120 and an icon height of 48, its top is the row top plus
                // 36.
                int xMarkLeft = itemView.getRight() - swipeConfig.getRightSwipeConfig().getMarginFromSide() - intrinsicWidth;
                int xMarkRight = itemView.getRight() - swipeConfig.getRightSwipeConfig().getMarginFromSide();
                int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                int xMarkBottom = xMarkTop + intrinsicHeight;
                swipeConfig.getRightSwipeConfig().getIcon().setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);


                swipeConfig.getRightSwipeConfig().getIcon().draw(c);

            }
        } else if (dX > 0) { // Swiping to the right

            // This mirrors the branch above using the left config: the background runs from the
            // left edge to left+dX, and the icon starts at the margin from the left.
            if (swipeConfig.getLeftSwipeConfig() != null) {

                swipeConfig.getLeftSwipeConfig().getBackground().setBounds(itemView.getLeft(),
                        itemView.getTop(), itemView.getLeft() + (int) dX,
                        itemView.getBottom());

                swipeConfig.getLeftSwipeConfig().getBackground().draw(c);

                int itemHeight = itemView.getBottom() - itemView.getTop();
                int intrinsicWidth = swipeConfig.getLeftSwipeConfig().getIcon().getIntrinsicWidth();
                int intrinsicHeight = swipeConfig.getLeftSwipeConfig().getIcon().getIntrinsicHeight();

                int xMarkLeft = itemView.getLeft() + swipeConfig.getLeftSwipeConfig().getMarginFromSide();
                int xMarkRight = itemView.getLeft() + swipeConfig.getLeftSwipeConfig().getMarginFromSide() + intrinsicWidth;
                int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                int xMarkBottom = xMarkTop + intrinsicHeight;
                swipeConfig.getLeftSwipeConfig().getIcon().setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);


                swipeConfig.getLeftSwipeConfig().getIcon().draw(c);

            }
        }

        // Super runs after the painting and applies the dX/dY translation to the row; when dX is 0
        // neither branch paints anything.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
