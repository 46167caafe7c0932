package com.dalvitix.dev16.greekaudiobible;

/**
 * Shows the track info dialog with only the item's title and description, for when no metadata
 * could be read.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Audio239665 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio239665 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same dialog change as the metadata path, but only the item's own title and description
        // are shown.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Unlike the metadata path, controls are refreshed before showingTrackInfo is set, so they
        // still see the old flag.
        audio.updatePlaybackControls();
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
