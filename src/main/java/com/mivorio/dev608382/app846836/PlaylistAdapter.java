/*
 * Shows a playlist as the rows of a RecyclerView, reading each row's track from the playlist by
 * position, so the adapter keeps no copy of the tracks. The click and menu listeners are attached
 * once per row view when it is created, and they look up the row's position only when the tap or
 * long press happens. setPlaylist swaps in a whole list and redraws every row, and a null playlist
 * shows no rows.
 */
package com.mivorio.dev608382.app846836;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's track list: each track's title and description, and on the current
 * track the player's state. A tap calls the click listener and a long press builds the track's
 * context menu through the menu listener, each with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        /**
         * Looks the three views up once per row view, by id in the row layout given to the
         * adapter, so binding does not search for them again.
         */
        RowHolder(final View row) {
            super(row);
            this.title = row.findViewById(R.id.row_title);
            this.description = row.findViewById(R.id.row_description);
            this.state = row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, in which case getItemCount is 0 and no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final OnItemClickListener clickListener,
            final OnItemContextMenuListener menuListener, final Playlist playlist, final int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** The track at position, null when there is none. */
    public AudioItem getItem(final int position) {
        return this.playlist == null ? null : this.playlist.getItem(position);
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.playlist == null ? 0 : this.playlist.getTrackCount();
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final RowHolder holder = new RowHolder(this.inflater.inflate(this.rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The position is read when the tap happens rather than when the holder was bound,
                // because a holder is reused for other rows as the list scrolls.
                PlaylistAdapter.this.clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View view,
                    final ContextMenu.ContextMenuInfo menuInfo) {
                PlaylistAdapter.this.menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only the current row shows the player's state, and every other row counts as Stopped.
        // For example, with current index 2 and the player Paused, row 2 shows the pause icon and
        // all other rows hide theirs; a current index of -1 matches no row.
        final AudioService.PlaybackState state = this.playlist.getCurrentIndex() == position
                ? this.playlist.playerState : AudioService.PlaybackState.Stopped;
        if (state == AudioService.PlaybackState.Stopped) {
            // INVISIBLE rather than GONE keeps the icon's space, so a row's layout stays the same
            // whether or not it shows the icon.
            holder.state.setVisibility(View.INVISIBLE);
        } else {
            // Paused gets the pause icon, and any other state except Stopped gets the play icon.
            holder.state.setImageResource(state == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        }
    }
}
