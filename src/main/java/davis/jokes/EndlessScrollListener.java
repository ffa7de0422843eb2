/*
 * A scroll listener that calls onLoadMore when the list nears its end. If it is given a
 * SwipeRefreshLayout, it enables refresh only while the list is at its top. No new load is
 * requested until the item count grows past the count seen at the last load.
 */
package davis.jokes;

import android.widget.AbsListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private int visibleThreshold = 5;
    private int previousTotal = 0;
    private boolean loading = true;
    private SwipeRefreshLayout swipeRefreshLayout;

    public EndlessScrollListener() { }

    public EndlessScrollListener(SwipeRefreshLayout
                                         mSwipeRefresh) {
        this.swipeRefreshLayout = mSwipeRefresh;
    }

    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (swipeRefreshLayout != null) {

            int topRowVerticalPosition =
                    (absListView == null || absListView.getChildCount() == 0) ? 0 : absListView.getChildAt(0)
                            .getTop();

            // Refresh is possible only when the first item is visible and not scrolled partly off
            // the top.
            swipeRefreshLayout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));

        }

        if (loading && (totalItemCount > previousTotal)) {

            loading = false;
            previousTotal = totalItemCount;

        }

        // For example, with 20 items, 8 visible and the first at 7: 20 - 8 = 12 <= 7 + 5 = 12, so
        // onLoadMore fires.
        if (
                !loading
                        && ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))
        ) {

            onLoadMore();
            loading = true;

        }

    }

    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    public abstract void onLoadMore();

}
