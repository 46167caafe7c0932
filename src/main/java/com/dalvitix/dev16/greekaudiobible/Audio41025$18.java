package com.dalvitix.dev16.greekaudiobible;

// Runnable Implementation
final class Audio41025$18 implements Runnable {

    final Audio41025 audio;
    final AudioItem item;

    // Constructor
    Audio41025$18(Audio41025 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback used when the track cannot be opened: only the item's name and description are
        // shown.
        audio.removeDialog(3);
        Audio41025.resetTrackInfo(audio);
        // The dialog is prepared here before the fields are filled, unlike the metadata path.
        Audio41025.prepareTrackInfoDialog(audio);

        audio.trackInfoName = item.name;
        audio.trackInfoTitle = "";
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        Audio41025.updateTrackInfoViews(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);

        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
