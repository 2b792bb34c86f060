/*
 * Binds the rows of a RecyclerView to a Playlist that can be swapped at any time. The row count
 * and each bound row are read from the playlist when asked, so a new playlist only shows after
 * setPlaylist. Each TrackHolder passes taps and long presses to the listeners given to the
 * constructor, along with its current adapter position. For a long press, the listener adds its
 * items to the context menu first and the adapter then appends the cache actions.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: title and description, and on the current track its
 * playback state. A tap plays the track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    /**
     * Gets the adapter position read when the tap happens, which can be RecyclerView.NO_POSITION
     * while the row is being removed or laid out again.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Group ids of the cache menu items, paired by index with CACHE_ITEMS: the item titled
     * CACHE_ITEMS[i] gets group CACHE_GROUPS[i]. A handler tells the action by group id and finds
     * the track by item id, so both arrays must keep the same length and order.
     */
    private static final int[] CACHE_GROUPS = {11, 12, 13, 14, 16, 17, 18, 19};
    private static final int[] CACHE_ITEMS = {R.string.cache_download_and_play, R.string.cache_download,
            R.string.cache_cancel, R.string.play, R.string.pause, R.string.stop, R.string.cache_rewind, R.string.cache_delete};
    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * When null, getItem gives null and getItemCount gives 0, so the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in size and order from the old one.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent still
        // supplies the layout parameters.
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only the current track's row is activated and shows its state. The state text is set on
        // every row, even hidden ones, so a recycled row that becomes current already shows the
        // live state.
        boolean current = playlist.isCurrent(position);
        holder.itemView.setActivated(current);
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
        holder.state.setText(playlist.playerState.name());
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            state = (TextView) row.findViewById(R.id.playback_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, not bind time, so it follows rows that moved since
            // they were bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        /** The screen's own items, then the cache's for a track that can be downloaded. */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            // The listener's items go in first and the cache items after them. Every cache item
            // uses the row position as its item id so a selection handler can find the track.
            // Cache items appear only for a non-null, downloadable track while caching is enabled.
            menuListener.onCreateItemContextMenu(menu, position);
            AudioItem item = playlist.getItem(position);
            if (item != null && item.isDownloadable() && CachePreferences.isEnabled()) {
                for (int group = 0; group < CACHE_GROUPS.length; group++) {
                    // Example: for the row at position 4, the third item gets group 13, item id 4
                    // and the title R.string.cache_cancel.
                    menu.add(CACHE_GROUPS[group], position, Menu.NONE, CACHE_ITEMS[group]);
                }
            }
        }
    }
}
