/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read through to the current
 * playlist, onBindViewHolder fills each row and marks the current track, and each RowHolder
 * forwards taps and context-menu requests to the screen's listeners with its adapter position.
 * Replacing the playlist rebinds every row.
 */
package com.SolsaLix.goodapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen's track list: one row per track of its playlist, with the track's title and
 * description, the current track's row activated. A tap on a row and the context menu of a
 * long-pressed row go to the screen with the row's position; the items the screen adds come back
 * to its onContextItemSelected.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface OnTrackClickListener {
        /** The position may be RecyclerView.NO_POSITION. */
        void onTrackClick(int index);
    }

    interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    /**
     * The layout must hold TextViews with the ids row_title and row_description, which RowHolder
     * looks up.
     */
    private final int rowLayout;
    private Playlist playlist;

    /** The playlist may be null: the list is empty until one is set. */
    PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener menuListener,
                    Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row. Calling it again with the same playlist refreshes the activated row
        // after the current index moved.
        notifyDataSetChanged();
    }

    /** Null for a position without a track. */
    AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached here: RecyclerView adds the row itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A current index of -1 activates no row.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            // Looked up once per holder and reused on every rebind.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is passed on unchecked; it is NO_POSITION while the row's place awaits
            // an update or after the row is removed.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Follows the same position rule as onClick; the listener fills the menu that the view
            // system then shows.
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
