package com.dalvitix.dev16.greekaudiobible;

/**
 * Shows the track info dialog once metadata arrives, closing dialog 3 first.
 */
final class Audio41019_MetadataTrackInfoListener implements MetadataListener {
    final Audio41019 this$0;
    private final /* synthetic */ AudioItem val$item;

    Audio41019_MetadataTrackInfoListener(Audio41019 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null metadata clears the artist, album and year, so values from a previous track are not
        // shown.
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}
