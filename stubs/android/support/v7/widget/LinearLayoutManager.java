/*
 * Stand-in for android.support.v7.widget.LinearLayoutManager (Android Support Library v7
 * recyclerview), which no reachable registry serves: a vertical list, whose two calls act on the
 * ListView inside the RecyclerView it was given to.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /**
     * Brings the row at the given position to the top of the list.
     */
    public void scrollToPosition(int position) {
        recyclerView.listView.setSelection(position);
    }

    /**
     * The position of the first row shown whole inside the list's padding, or
     * RecyclerView.NO_POSITION when none is.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        ListView listView = recyclerView.listView;
        int top = listView.getPaddingTop();
        int bottom = listView.getHeight() - listView.getPaddingBottom();

        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);

            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return listView.getFirstVisiblePosition() + i;
            }
        }

        return RecyclerView.NO_POSITION;
    }
}
