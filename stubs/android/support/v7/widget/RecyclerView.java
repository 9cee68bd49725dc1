/*
 * Stand-in for android.support.v7.widget.RecyclerView (Android Support Library v7 recyclerview),
 * which no reachable registry serves. A small working list that scrolls: a FrameLayout holding a
 * framework ListView, whose rows come from the RecyclerView.Adapter's onCreateViewHolder and
 * onBindViewHolder (each row view keeps its ViewHolder as its tag) and follow its
 * notifyDataSetChanged.
 */
package android.support.v7.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class RecyclerView extends FrameLayout {

    public static final int NO_POSITION = -1;

    final ListView listView;
    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        listView = new ListView(context);
        // A RecyclerView draws no lines between its rows.
        listView.setDivider(null);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        // The ListView shows rows even with no layout manager set, while the library lays out
        // nothing until one is.
        listView.setAdapter(adapter != null ? new Rows(adapter) : null);
    }

    /**
     * Rows are made anew for the new adapter either way, so removeAndRecycleExistingViews changes
     * nothing here.
     */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        setAdapter(adapter);
    }

    /**
     * Only a hint for the library's own layout pass; the ListView needs none.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        // A null manager throws here, while the library's RecyclerView accepts null.
        layoutManager.recyclerView = this;
    }

    /**
     * The ListView's adapter: one row per adapter item, a recycled row view is bound again when
     * its ViewHolder was made for the same view type.
     */
    private static final class Rows extends BaseAdapter {
        private final Adapter adapter;

        Rows(Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.observable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.observable.unregisterObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = adapter.getItemViewType(position);
            ViewHolder holder = convertView != null ? (ViewHolder) convertView.getTag() : null;

            if (holder == null || holder.itemViewType != viewType) {
                holder = adapter.onCreateViewHolder(parent, viewType);
                holder.itemViewType = viewType;
                holder.itemView.setTag(holder);
            }

            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final DataSetObservable observable = new DataSetObservable();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            observable.notifyChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int itemViewType;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            // A null itemView is taken here, while the library's ViewHolder throws
            // IllegalArgumentException.
            this.itemView = itemView;
        }

        /**
         * The adapter position this holder was last bound to.
         */
        public final int getAdapterPosition() {
            // Stays the last bound position after notifyDataSetChanged, where the library returns
            // NO_POSITION until the rows are laid out again.
            return position;
        }
    }

    /**
     * Lays out the rows; the RecyclerView hands itself over in setLayoutManager.
     */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
