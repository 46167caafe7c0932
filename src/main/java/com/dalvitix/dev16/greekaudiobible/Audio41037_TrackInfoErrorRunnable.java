/*
 * Shows track info for one item when its metadata could not be read: closes dialog 3, drops the
 * pending request on Audio41037, fills the fields from the item alone with blank artist, album,
 * year and Shoutcast text, and shows dialog 2 like the metadata path.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41037_TrackInfoErrorRunnable implements java.lang.Runnable {
    final Audio41037 audio;
    final AudioItem item;

    Audio41037_TrackInfoErrorRunnable(Audio41037 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // Clears the pending item before the fields are filled in, unlike the metadata path, which
        // clears it after.
        audio.gettingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
