/*
 * Fills the activity's track info fields from the item alone, leaving artist, album, year and
 * shoutcast text blank, clears the pending task and item, and then shows dialog 2.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41021_TrackInfoFallback implements Runnable {

    private final Audio41021 audio;
    private final AudioItem item;

    Audio41021_TrackInfoFallback(Audio41021 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // Logged under an error label, which separates this path from the metadata listener, which
        // logs MediaMetadata.
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
