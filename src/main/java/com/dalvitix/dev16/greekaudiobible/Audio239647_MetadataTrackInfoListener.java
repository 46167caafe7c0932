/*
 * Fills the activity's track-info fields from a TrackMetadata result for one AudioItem, then opens
 * dialog 2 to show them and logs the action under the MediaMetadata label.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239647_MetadataTrackInfoListener implements MetadataListener {
    final Audio239647 activity;
final AudioItem item;

Audio239647_MetadataTrackInfoListener(final Audio239647 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so they do not carry over from an earlier item.
        if (trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Cleared only after every field is set, just before the dialog is shown.
        this.activity.gettingTrackInfoItem = null;
        this.activity.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}
