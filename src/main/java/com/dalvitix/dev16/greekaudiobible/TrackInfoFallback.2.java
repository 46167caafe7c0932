package com.dalvitix.dev16.greekaudiobible;

/**
 * Shows only the title and description when full metadata cannot be read, in the same dialog as
 * the metadata path.
 */
final class TrackInfoFallback implements Runnable {

    private final Audio41021 audio;
    private final AudioItem item;

    TrackInfoFallback(Audio41021 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoDetails = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.trackInfoReady = true;
        audio.showDialog(2);
        // The label marks this as the error path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
