/*
 * Stand-in for the support library's LinearLayoutManager: scrolls and reads the ListView under the
 * RecyclerView stand-in.
 */
package android.support.v7.widget;

import android.content.Context;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.getListView().setSelection(position);
        }
    }

    /**
     * The first row is skipped when its top is scrolled out of view. No rows gives NO_POSITION.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        ListView listView = recyclerView != null ? recyclerView.getListView() : null;
        if (listView == null || listView.getChildCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        int position = listView.getFirstVisiblePosition();
        // Unlike the support library, the row's bottom goes unchecked.
        return listView.getChildAt(0).getTop() < 0 ? position + 1 : position;
    }
}
