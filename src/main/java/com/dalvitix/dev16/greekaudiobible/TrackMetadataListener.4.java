package com.dalvitix.dev16.greekaudiobible;

final class TrackMetadataListener implements MetadataListener {

    final Audio41021 audio;
    final AudioItem item;

    TrackMetadataListener(Audio41021 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataRetrieved(TrackMetadata trackMetadata) {
        // Dialog 3 is taken down first, before dialog 2 shows the info.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            audio.trackInfoArtist = trackMetadata.artist;
            audio.trackInfoAlbum = trackMetadata.album;
            audio.trackInfoGenre = trackMetadata.genre;
        } else {
            // Blank fields are set so values from an earlier track do not remain.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        audio.trackInfoDetails = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.trackInfoReady = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
        // The label tells this path apart from the fallback path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
