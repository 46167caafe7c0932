/*
 * Fills the activity's track-info fields from loaded media metadata, or leaves artist, album and
 * year blank when the metadata is null, then removes one activity dialog and shows another. Before
 * showing, it clears the activity's metadata task and pending item, and it logs the action for
 * analytics.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239635_MetadataTrackInfoListener
        implements MetadataListener {
    final Audio239635 activity;
    final AudioItem item;

    Audio239635_MetadataTrackInfoListener(Audio239635 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The Shoutcast text is always blank on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingAudioItem = null;
        this.activity.showDialog(2);
        Analytics.logAction("Audio",
                "Show Track Info",
                "MediaMetadata");
    }
}
