package com.dalvitix.dev16.greekaudiobible;

final class Audio239627_MetadataTrackInfoListener implements MetadataListener {
    final Audio239627 activity;
    final AudioItem item;

    Audio239627_MetadataTrackInfoListener(Audio239627 audio239627, AudioItem audioItem) {
        this.activity = audio239627;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        Audio239627.clearPendingTrackInfo(this.activity);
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
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio239627.prepareTrackInfoDialog(this.activity);
        this.activity.showingTrackInfo = true;
        Audio239627.refreshTrackInfoFields(this.activity);
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
