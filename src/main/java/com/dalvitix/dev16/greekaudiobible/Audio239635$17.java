package com.dalvitix.dev16.greekaudiobible;

/**
 * Fills the track info fields from the loaded metadata and shows dialog 2 in place of dialog 3.
 */
final class Audio239635$17
        implements MetadataListener {
    final Audio239635 activity;
    final AudioItem item;

    Audio239635$17(Audio239635 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // Null metadata still opens the panel, with artist, album and year blank and only title
        // and description from the item.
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
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.updateTrackInfoPanel();
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio",
                "Show Track Info",
                "MediaMetadata");
    }
}
