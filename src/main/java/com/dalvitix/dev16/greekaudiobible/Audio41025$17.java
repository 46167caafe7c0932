package com.dalvitix.dev16.greekaudiobible;

final class Audio41025$17 implements MetadataListener {

    final Audio41025 audio;
    final AudioItem item;

    // Constructor
    Audio41025$17(Audio41025 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown with the loaded details.
        audio.removeDialog(3);
        Audio41025.resetTrackInfo(audio);

        audio.trackInfoName = item.name;
        if (metadata != null) {
            audio.trackInfoTitle = metadata.title;
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
        }
        else {
            // Without metadata the fields are set to empty strings so no values from an earlier
            // track remain.
            audio.trackInfoTitle = "";
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
        }
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        Audio41025.updateTrackInfoViews(audio);
        // The ready flag is set after the views are filled, so the dialog is prepared only with
        // complete data.
        audio.trackInfoReady = true;
        Audio41025.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
