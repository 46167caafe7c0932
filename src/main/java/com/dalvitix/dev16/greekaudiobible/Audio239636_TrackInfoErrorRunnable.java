/*
 * Fallback that clears the pending lookup, fills the Audio239636 track-info fields with only the
 * item's title and description, and shows dialog 2 in place of dialog 3. The AssetFileDescriptor
 * error is logged as the source.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239636_TrackInfoErrorRunnable implements Runnable {

    final Audio239636 audio;

    final AudioItem item;

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingAudioItem = null;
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

    Audio239636_TrackInfoErrorRunnable(Audio239636 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
}
