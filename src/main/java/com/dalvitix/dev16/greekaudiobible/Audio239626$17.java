package com.dalvitix.dev16.greekaudiobible;

final class Audio239626$17 implements MetadataListener {
    final Audio239626 activity;
    final AudioItem item;

    Audio239626$17(Audio239626 audio239626, AudioItem audioItem) {
        this.activity = audio239626;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // The progress dialog is removed before the info dialog opens; the field values must be
        // set before prepareTrackInfoDialog runs.
        this.activity.removeDialog(3);
        Audio239626.clearPendingTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            // A null metadata result still shows the dialog, with empty artist, album and year
            // fields.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio239626.prepareTrackInfoDialog(this.activity);
        this.activity.showingTrackInfo = true;
        Audio239626.refreshTrackInfoFields(this.activity);
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
