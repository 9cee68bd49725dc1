/*
 * Binds a Playlist to rows of audio_list_item. onBindViewHolder takes the item at each position
 * and compares the position with the playlist's current index: the match decides the highlight,
 * and the playlist's player state decides a play or pause icon. Listeners are attached once per
 * holder in onCreateViewHolder, not on each bind. setPlaylist swaps the data and redraws every
 * row.
 */
package com.ValteLin.music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of the track list: each shows a track's title and description. The playlist's current
 * track is highlighted and, while the player plays or pauses it, marked as playing or paused.
 * A tap and a long-press go to the listeners with the track's index.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int index);
    }

    /**
     * Fills the context menu of a long-pressed track; the choices go to the activity's
     * onContextItemSelected.
     */
    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int trackNum);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final ImageView stateView;

        TrackViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.track_row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.track_row_description);
            stateView = (ImageView) itemView.findViewById(R.id.track_row_state);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;

    /**
     * Public, and the tests read it; assigning it directly skips the redraw that setPlaylist does.
     */
    public Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole track list may differ, so every row is rebound rather than single items.
        notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured at creation, so a reused or moved
                // holder reports the row it shows now.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });

        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Runs only for positions below getItemCount, which is 0 without a playlist, so playlist
        // is not null here.
        AudioItem item = playlist.itemAt(position);
        boolean current = (position == playlist.currentIndex());

        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        holder.descriptionView.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(current);

        // Rows other than the current one count as Stopped, so at most one row shows an icon; with
        // current index 3 and state Paused, only row 3 gets track_paused.
        AudioService.PlaybackState state = (current ? playlist.playerState : AudioService.PlaybackState.Stopped);

        switch (state) {
            case Preparing:
            case Playing:
                holder.stateView.setImageResource(R.drawable.track_playing);
                holder.stateView.setVisibility(View.VISIBLE);
                break;

            case Paused:
                holder.stateView.setImageResource(R.drawable.track_paused);
                holder.stateView.setVisibility(View.VISIBLE);
                break;

            default:
                // INVISIBLE, unlike GONE, keeps the icon's space, so the row's text does not shift
                // as the icon comes and goes.
                holder.stateView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}
