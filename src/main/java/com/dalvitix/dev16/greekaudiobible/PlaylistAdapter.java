package com.dalvitix.dev16.greekaudiobible;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in rows of the given layout: each track's title and description, with
 * the current track marked. A tap on a row and its context menu go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        /** @param position the row tapped, or RecyclerView.NO_POSITION */
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        /** Fills the context menu of the row at the given position. */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The context menu groups of the track actions the adapter adds. */
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    /**
     * Group ids must differ from the screen's own groups in the same menu, since the item's group
     * alone names the action; the screen's tests use 1 to 6.
     */
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESTART = 18;
    static final int GROUP_DELETE = 19;

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Null until the screen has a playlist. The count is then 0, so onBindViewHolder is only
     * reached with a non-null playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in size, order and current track.
        notifyDataSetChanged();
    }

    /** @return the track at the position, or null when there is none there */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the layout's own params apply.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem track = getItem(position);
        String description = track != null ? track.description : null;

        holder.title.setText(track != null ? track.title : null);
        holder.description.setText(description);
        // GONE, not INVISIBLE, so a row without a description is only as tall as its title.
        holder.description.setVisibility(description != null && description.length() > 0
            ? View.VISIBLE
            : View.GONE);
        // INVISIBLE keeps the indicator's space on every row, so titles line up whether or not the
        // track is current.
        holder.currentTrackIndicator.setVisibility(playlist.isCurrentIndex(position)
            ? View.VISIBLE
            : View.INVISIBLE);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final View currentTrackIndicator;

        ViewHolder(View row) {
            super(row);
            title = (TextView)row.findViewById(R.id.track_list_title);
            description = (TextView)row.findViewById(R.id.track_list_description);
            currentTrackIndicator = row.findViewById(R.id.current_track_indicator);
            // Set once per holder. The position is read when the event comes, because a holder is
            // reused for other rows.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        /**
         * The screen's own items first, then the track's playback items and, for a remote file,
         * its offline-copy items. Each item's id is the row's position and its group the action,
         * as the screens' onContextItemSelected read them.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The position goes into every item's id, so the chosen item names its row without
            // this holder.
            int position = getAdapterPosition();
            AudioItem track = getItem(position);

            // The screen's items are added before the track check, so a row without a track still
            // gets them.
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
            if (track == null) {
                return;
            }
            menu.add(GROUP_PLAY, position, 0, R.string.play);
            menu.add(GROUP_PAUSE, position, 0, R.string.pause);
            menu.add(GROUP_STOP, position, 0, R.string.stop);
            menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
            // Offline-copy actions only for a remote track that is not a live stream. Bundled
            // tracks and live streams get just the playback items.
            if (track.isRemote() && !track.type.isLiveStream()) {
                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }
}
