package com.dalvitix.dev16.greekaudiobible;

// Runnable Implementation
final class Audio41025_TrackInfoErrorRunnable implements Runnable {

    final Audio41025 audio;
    final AudioItem item;

    // Constructor
    Audio41025_TrackInfoErrorRunnable(Audio41025 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Runs instead of a metadata result, so every metadata field is set to an empty string rather
     * than left over from an earlier track.
     */
    @Override
    public final void run() {
        // Fallback used when the track cannot be opened: only the item's title and description are
        // shown.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // The pending request is cleared here before the fields are filled, unlike the metadata path.
        audio.pendingInfoItem = null;

        audio.trackInfoTitle = item.title;
        audio.trackInfoYear = "";
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Starts the description at the top rather than at an earlier dialog's scroll offset.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);

        // The label marks the AssetFileDescriptor error path in analytics.
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
