package com.dalvitix.dev16.greekaudiobible;

/**
 * Metadata callback: fills the track info dialog from the loaded metadata, or with blank fields
 * when none came back.
 */
final class Audio41037$17 implements TrackMetadataCallback {
    final Audio41037 audio;
    final AudioItem item;

    Audio41037$17(Audio41037 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackMetadataLoaded(TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with the title and description taken from the
        // item.
        if (trackMetadata != null) {
            audio.trackInfoArtist = trackMetadata.artist;
            audio.trackInfoAlbum = trackMetadata.album;
            audio.trackInfoYear = trackMetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoDialog();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
