/*
 * Fallback when track info can't be read: dismisses dialog 3, clears the pending task and item,
 * and shows dialog 2 with only the item's title and description.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239643_TrackInfoErrorRunnable implements Runnable {
    final Audio239643 audio;
    final AudioItem item;

    Audio239643_TrackInfoErrorRunnable(Audio239643 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // This label keeps this path apart from the MediaMetadata one in analytics.
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
