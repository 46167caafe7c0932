package com.dalvitix.dev16.greekaudiobible;

/**
 * Fills the track info from received metadata, falling back to empty fields when none arrived,
 * then shows dialog 2.
 */
final class Audio239647_MetadataTrackInfoListener implements MetadataListener {
    final Audio239647 this$0;
final AudioItem val$item;

Audio239647_MetadataTrackInfoListener(final Audio239647 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        // Dialog 3 is removed first so it is gone before dialog 2 opens.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, since this path has no stream metadata to fill it.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.gettingTrackInfoItem = null;
        this.this$0.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}
