package com.dalvitix.dev16.greekaudiobible;

final class ShowTrackMetadataListener implements MetadataListener {
    final Audio239643 audio;
    final AudioItem item;

    ShowTrackMetadataListener(Audio239643 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null metadata result still shows the dialog, with artist, album and year left empty.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.hideProgressIndicator();
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
