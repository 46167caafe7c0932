/*
 * Fills the activity's track-info fields from media metadata when the lookup finishes, clears the
 * pending request and task, and shows dialog 2 after removing dialog 3.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239656_MetadataTrackInfoListener implements MetadataListener {
    Audio239656_MetadataTrackInfoListener(Audio239656 parent, AudioItem track) {
        this.activity = parent;
        this.track = track;
    }

    final Audio239656 activity;
    final AudioItem track;

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = track.title;
        // With null metadata the artist, album and year are set to empty strings, but the title
        // and description still come from the track.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}
