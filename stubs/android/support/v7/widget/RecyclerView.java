/*
 * Stand-in for the support library's RecyclerView: the members this app calls, with a ListView
 * underneath doing the work. Rows are the adapter's view holders' item views.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A ListView inside this FrameLayout shows the rows, unlike the support library, whose
 * RecyclerView has its layout manager lay out the children.
 */
public class RecyclerView extends FrameLayout {

    public static final int NO_POSITION = -1;

    private final ListView listView;
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ListView getListView() {
        return listView;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(final Adapter newAdapter) {
        adapter = newAdapter;
        if (newAdapter == null) {
            listView.setAdapter(null);
            return;
        }
        newAdapter.listAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return newAdapter.getItemCount();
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
                // Reuses a row whatever its view type, where the library keeps a separate pool for
                // each type.
                ViewHolder holder = convertView != null ? (ViewHolder) convertView.getTag() :
                        newAdapter.onCreateViewHolder(parent, newAdapter.getItemViewType(position));
                holder.itemView.setTag(holder);
                holder.position = position;
                newAdapter.onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };
        listView.setAdapter(newAdapter.listAdapter);
    }

    /**
     * Ignored here; the library uses it to skip relayout on adapter changes.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        BaseAdapter listAdapter;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {

        RecyclerView recyclerView;
    }
}
