/*
 * Receives loaded track metadata for one item and turns it into the activity's track-info state,
 * then removes dialog 3 and shows dialog 2 so the filled fields appear. It also nulls the
 * activity's task and pending-lookup references before the dialog opens.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239627_MetadataTrackInfoListener implements MetadataListener {
    final Audio239627 activity;
    final AudioItem item;

    Audio239627_MetadataTrackInfoListener(Audio239627 audio239627, AudioItem audioItem) {
        this.activity = audio239627;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the info dialog, with artist, album and year set to empty
        // strings instead of null.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The saved scroll offset is reset so the new info starts at the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.gettingTrackInfo = null;
        this.activity.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}
