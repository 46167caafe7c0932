/*
 * Fills the activity's track-info fields from loaded TrackMetadata and opens dialog 2 for the item
 * this listener was made with. It first removes dialog 3 and clears trackInfoTask and pendingItem,
 * so the request counts as finished. Null metadata leaves artist, album and year as empty strings,
 * not null. The title and description always come from the item, and the scroll position starts
 * again at 0.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239632_MetadataTrackInfoListener implements MetadataListener {
    final Audio239632 activity;
    final AudioItem item;

    Audio239632_MetadataTrackInfoListener(final Audio239632 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.infoTitle = this.item.title;
        if (trackMetadata != null) {
            this.activity.infoArtist = trackMetadata.artist;
            this.activity.infoAlbum = trackMetadata.album;
            this.activity.infoYear = trackMetadata.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
        // The last argument records that the info came from media metadata.
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
