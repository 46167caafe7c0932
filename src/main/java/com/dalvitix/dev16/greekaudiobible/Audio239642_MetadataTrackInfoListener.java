/*
 * Handles metadata read for one audio item. It fills the activity's track-info fields, with blank
 * artist, album and year when the metadata is null, and resets scrolling. It also clears the
 * pending item and the running task, then replaces dialog 3 with dialog 2. Title and description
 * always come from the audio item itself.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239642_MetadataTrackInfoListener implements MetadataListener {
    final Audio239642 activity;
    final AudioItem audioItem;

    Audio239642_MetadataTrackInfoListener(Audio239642 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override final public void onMetadataLoaded(TrackMetadata trackMetadata) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = audioItem.title;
        if (trackMetadata != null) {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}
