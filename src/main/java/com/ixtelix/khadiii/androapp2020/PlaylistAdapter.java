/*
 * Binds a Playlist to RecyclerView rows, one row per track. onBindViewHolder reads the item at a
 * position and asks the playlist whether that position is the current index, then sets the title's
 * weight, the description's visibility and the row background from those two facts. Each
 * TrackViewHolder passes a tap or a context-menu build to the listeners given at construction,
 * using getAdapterPosition(). The playlist may be null, which shows no rows, and setPlaylist swaps
 * it and redraws every row.
 */
package com.ixtelix.khadiii.androapp2020;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist (title and description); the current track's row is bold on a
 * tinted background. A tap plays the track, a long press opens the activity's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int index);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /**
     * Every count and bind reads this field. Assigning it directly rather than through setPlaylist
     * does not notify the RecyclerView.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * Resolved once here, so binds do no resource lookup.
     */
    private final int currentRowColor;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.currentRowColor = ContextCompat.getColor(context, R.color.playlist_current_row);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is invalidated because the new playlist's size and current index can both
        // differ.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, and onBindViewHolder guards against null the same way.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        return new TrackViewHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        // Both branches of the bold and background choice are applied on every bind, because a
        // recycled holder keeps the style of the row it last showed.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // A null or empty description is GONE, so a title-only row takes no space for it.
        holder.description.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
        holder.itemView.setBackgroundColor(current ? currentRowColor : Color.TRANSPARENT);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            // Also makes the row long-clickable: a long press shows the window's context menu,
            // whose selection reaches the activity's onContextItemSelected.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // A row that is being removed, or whose adapter changed since layout, reports
            // NO_POSITION, and that tap is dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onTrackClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The same guard as onClick applies here. Without a position or a listener, the menu
            // is left with no track entries.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        }
    }
}
