package com.dalvitix.dev16.greekaudiobible;

final class Audio239661$17 implements MetadataListener {
    final Audio239661 outer;
    final AudioItem item;
    Audio239661$17(Audio239661 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 is removed and the progress dialog dismissed before dialog 2 is shown, so only
        // one dialog is visible.
        outer.removeDialog(3);
        Audio239661.dismissProgressDialog(outer);
        outer.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with the artist, album and year left empty.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio239661.updatePlayButtonState(outer);
        outer.showingTrackInfo = true;
        // The current dialog is reset before showDialog(2), which is the reverse of the order used
        // in Audio239661$18.
        Audio239661.resetCurrentDialog(outer);
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
