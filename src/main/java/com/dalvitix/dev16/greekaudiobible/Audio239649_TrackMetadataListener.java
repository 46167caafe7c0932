/*
 * A MetadataListener for one AudioItem. When metadata arrives, it removes dialog 3, fills the
 * activity's track-info fields and opens dialog 2. It then logs the action as MediaMetadata.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239649_TrackMetadataListener implements MetadataListener {
    final Audio239649 activity;
    final AudioItem item;

    Audio239649_TrackMetadataListener(Audio239649 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog; artist, album and year become empty strings, while
        // the title and description always come from the item.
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
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The pending item is cleared only after every field is filled, just before the dialog is
        // shown.
        activity.pendingTrackItem = null;
        activity.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}
