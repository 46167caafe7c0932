package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback that shows the track info dialog with only the item's title and description when
 * metadata could not be read.
 */
final class Audio41037$18 implements java.lang.Runnable {
    final Audio41037 audio;
    final AudioItem item;

    Audio41037$18(Audio41037 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        // Refreshes before the fields are filled in, unlike the metadata path, which refreshes
        // after.
        audio.refreshTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
