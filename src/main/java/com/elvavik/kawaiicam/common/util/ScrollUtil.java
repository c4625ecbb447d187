/*
 * Smooth-scrolls a RecyclerView so that the item at a given position comes into view. When that
 * item sits at the edge of the visible range, the scroll goes one item further, so the neighbour
 * on that side shows too.
 */
package com.elvavik.kawaiicam.common.util;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class ScrollUtil {
    public static void scrollToVisiblePosition(final RecyclerView recyclerView, final int position) {
        if (recyclerView == null) {
            return;
        }
        LinearLayoutManager layoutManager = null;
        // Only LinearLayoutManager offers the visible-position queries used below; any other
        // manager, or none, ends the call.
        if (recyclerView.getLayoutManager() != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        }
        if (layoutManager == null) {
            return;
        }
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        int firstComplete = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastComplete = layoutManager.findLastCompletelyVisibleItemPosition();
        // The first fully visible item scrolls to the item before it, revealing one more item on
        // that side; position 0 has no earlier item and scrolls to 0.
        if (firstComplete == position) {
            if (position > 0) {
                recyclerView.smoothScrollToPosition(position - 1);
            } else {
                recyclerView.smoothScrollToPosition(0);
            }
        } else if (lastComplete == position) {
            // Example: with items 3 to 7 visible and 4 to 6 fully visible, position 4 scrolls to 3
            // and position 6 scrolls to 7.
            recyclerView.smoothScrollToPosition(position + 1);
        } else if (first == position) {
            if (position > 0) {
                // The scroll to the previous item is posted to the view's queue with no delay
                // instead of running at once.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.smoothScrollToPosition(position - 1);
                    }
                }, 0);
            } else {
                recyclerView.smoothScrollToPosition(0);
            }
        } else if (last == position) {
            recyclerView.smoothScrollToPosition(position + 1);
        } else {
            // Items that lie wholly inside the visible range, or off screen, are scrolled to
            // directly.
            recyclerView.smoothScrollToPosition(position);
        }
    }
}
