package com.dalvitix.dev16.greekaudiobible;

final class Audio239634$17 implements MetadataListener {

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // Closes dialog 3 before dialog 2 is shown; null metadata still opens the dialog, with
        // artist, album and year blank.
        outer.removeDialog(3);
        Audio239634.hideLoadingState(outer);
        outer.trackInfoTitle = track.title;
        if (trackMetadata != null) {
            outer.trackInfoArtist = trackMetadata.artist;
            outer.trackInfoAlbum = trackMetadata.album;
            outer.trackInfoYear = trackMetadata.year;
            outer.trackInfoShoutcast = "";
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
        }
        outer.trackInfoDescription = track.description;
        Audio239634.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio239634.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
        // The label distinguishes this path from the AssetFileDescriptor error path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio239634 outer;
    final AudioItem track;

    Audio239634$17(Audio239634 audio239634, AudioItem audioItem) {
        super();
        this.outer = audio239634;
        this.track = audioItem;
    }
}
