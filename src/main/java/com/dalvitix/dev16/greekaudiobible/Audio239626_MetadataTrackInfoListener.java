/*
 * Receives a TrackMetadata result and copies the item's title and description, plus artist, album
 * and year, into the activity's track-info fields. It then clears the activity's task and
 * in-progress markers, shows the info dialog and logs the action.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239626_MetadataTrackInfoListener implements MetadataListener {
    final Audio239626 activity;
    /**
     * The title and description shown come from this item, not from the metadata.
     */
    final AudioItem item;

    Audio239626_MetadataTrackInfoListener(Audio239626 audio239626, AudioItem audioItem) {
        this.activity = audio239626;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // The progress dialog is removed before the info dialog opens; the field values must be
        // set before showDialog runs.
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // This path has no Shoutcast data, so that field is always cleared.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll position is reset so the dialog opens at the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Clearing gettingTrackInfo together with trackInfoTask marks the lookup as finished on
        // the activity.
        this.activity.gettingTrackInfo = null;
        this.activity.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}
