/*
 * A scroll listener that, on every scroll, tests whether the last visible row is within
 * VISIBLE_THRESHOLD of the loaded row count and, if so, calls onLoadMore with a page number and
 * that count. currentPage and previousTotalItemCount are its only state. The page advances only
 * when the count has grown, so repeated scrolls before new rows arrive ask for the same page.
 * After the list is cleared, the owner calls resetState so that counting starts again at page 1.
 */
package org.torvevex.recyclerview.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Calls onLoadMore when the last visible row comes near the end of what is loaded; the page
 * number moves on only once more rows have arrived. resetState starts over, as after a refresh.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    /**
     * How many rows before the end a load starts.
     */
    private static final int VISIBLE_THRESHOLD = 5;

    private final RecyclerView.LayoutManager layoutManager;
    private int currentPage = 0;
    /**
     * The row count at the last page asked for; the page moves on only once it has grown.
     */
    private int previousTotalItemCount = 0;

    public EndlessRecyclerViewScrollListener(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        // With 20 rows loaded, last visible position 15 triggers (15 + 5 >= 20) but 14 does not
        // (19 < 20). An empty list never triggers.
        if (totalItemCount > 0 && getLastVisibleItemPosition() + VISIBLE_THRESHOLD >= totalItemCount) {
            // Until rows arrive, each later scroll asks for the same page again: the caller may
            // have skipped the earlier request while a call was still running.
            if (totalItemCount > previousTotalItemCount) {
                // The first trigger at 20 rows moves the page from 0 to 1. A second trigger, still
                // at 20, keeps page 1 and calls onLoadMore(1, 20, view) again.
                previousTotalItemCount = totalItemCount;
                currentPage++;
            }
            onLoadMore(currentPage, totalItemCount, view);
        }
    }

    private int getLastVisibleItemPosition() {
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int last = -1;
            // Passing null lets the manager create the array, with one last position per span; the
            // largest is taken. If nothing is visible, the result stays -1.
            for (int position : ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null)) {
                last = Math.max(last, position);
            }
            return last;
        }
        // GridLayoutManager is a LinearLayoutManager too
        return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
    }

    /**
     * After a reset, the next trigger with any positive row count is page 1 again.
     */
    public void resetState() {
        currentPage = 0;
        previousTotalItemCount = 0;
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
