package com.dalvitix.dev16.greekaudiobible;

/**
 * Fills the track info from received metadata, falling back to empty fields when none arrived,
 * then shows dialog 2.
 */
final class Audio239647$17 implements MetadataListener {
    final Audio239647 this$0;
final AudioItem val$item;

Audio239647$17(final Audio239647 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onMetadataReceived(final TrackMetadata trackMetadata) {
        // Dialog 3 is removed first so it is gone before dialog 2 opens.
        this.this$0.removeDialog(3);
        Audio239647.resetTrackInfo(this.this$0);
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
        Audio239647.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio239647.updateTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
