package com.dalvitix.dev16.greekaudiobible;

final class Audio239660$17
implements MetadataListener
{
    final Audio239660 audio;
    final AudioItem audioItem;

    Audio239660$17(Audio239660 audio, AudioItem item) {
        this.audio = audio;
        this.audioItem = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 is dismissed before dialog 2 is shown so that both are not on screen at once.
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.trackInfoTitle = audioItem.title;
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
        audio.trackInfoDescription = audioItem.description;
        audio.populateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoButtons();
        // Shown only after the views are populated and showingTrackInfo is set, so the dialog
        // opens with the current track.
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
