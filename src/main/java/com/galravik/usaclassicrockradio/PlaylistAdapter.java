/*
 * Binds each position of a Playlist to one row of the given layout, showing the item's title and,
 * for the current item only, a playback level taken from the playlist's playbackState. Rows report
 * taps and context-menu requests, with their adapter position, to the two listeners passed in.
 * setPlaylist swaps the source and redraws every row, and a null playlist shows no rows.
 */
package com.galravik.usaclassicrockradio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a station's playlist: each shows the item's title and, on the current row, whether it
 * plays or is paused. A tap and a long press (context menu) go to the station's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * The layout must contain a TextView with id android.R.id.text1 and an ImageView with
     * android.R.id.icon, because RowHolder looks them up by those ids.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing or empty title falls back to the uri.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        int level = 0;
        if (playlist.isCurrentIndex(position)) {
            AudioService.PlaybackState state = playlist.playbackState;
            // Level 1 while playing or preparing, 2 when paused, and 0 when stopped and for every
            // row that is not current; the indicator's drawable decides how each level looks.
            level = state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing ? 1
                    : state == AudioService.PlaybackState.Paused ? 2 : 0;
        }
        holder.indicator.setImageLevel(level);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView indicator;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            indicator = (ImageView) row.findViewById(android.R.id.icon);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION, -1, when the data changed since
            // the last layout, and getItem(-1) gives null.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
