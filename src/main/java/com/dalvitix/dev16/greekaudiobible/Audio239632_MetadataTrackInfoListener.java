package com.dalvitix.dev16.greekaudiobible;

final class Audio239632_MetadataTrackInfoListener implements MetadataListener {
    final Audio239632 this$0;
    final AudioItem val$item;

    Audio239632_MetadataTrackInfoListener(final Audio239632 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.infoTitle = this.val$item.title;
        if (trackMetadata != null) {
            this.this$0.infoArtist = trackMetadata.artist;
            this.this$0.infoAlbum = trackMetadata.album;
            this.this$0.infoYear = trackMetadata.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        // This listener never sets a Shoutcast value, so the field is cleared.
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
