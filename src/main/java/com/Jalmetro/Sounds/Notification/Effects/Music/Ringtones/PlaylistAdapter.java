/*
 * Adapts a Playlist to a RecyclerView. Rows read the playlist and its current index at bind time,
 * so after setPlaylist, or after the current track changes, rows must be rebound before the bold
 * row moves. Each ViewHolder forwards taps and context-menu creation to the two listeners, passing
 * the row's live adapter position.
 */
package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of the playlist showing its title; the playlist's current track is bold and
 * activated. Taps and long-press menus go to the activity's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * May be null; the list then has no rows and getItem returns null.
     */
    private Playlist playlist;

    /**
     * Both listeners are called without a null check on tap or long-press, so neither may be null.
     */
    PlaylistAdapter(Context c, ItemClickListener l, ContextMenuListener m, Playlist p) {
        inflater = LayoutInflater.from(c);
        itemClickListener = l;
        contextMenuListener = m;
        playlist = p;
    }

    void setPlaylist(Playlist p) {
        playlist = p;
        // A full refresh, because the track count and the current index may both have changed.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A currentIndex of -1 matches no position, so no row is bold.
        boolean current = playlist != null && position == playlist.getCurrentIndex();
        // A null title still clears the text a reused row showed before.
        holder.titleText.setText(item != null ? item.title : null);
        holder.titleText.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * Rows are reused, so the position is read when the tap or long-press comes, not when the row
     * was made.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView titleText;

        ViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.track_title_text);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
            // removed or before layout, and that value reaches the listener unchanged.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
