/*
 * Runnable posted when a track's metadata cannot be read. It removes dialog 3 from the Audio41028
 * activity and drops the running task. It fills the track-info fields from the item alone, with
 * artist, album, year and the stream field left blank. It then opens dialog 2 at scroll offset 0
 * and logs the error source to Analytics.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41028_TrackInfoErrorRunnable implements Runnable {
    final Audio41028 audio;
    final AudioItem item;

    Audio41028_TrackInfoErrorRunnable(Audio41028 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    final public void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // The pending request is cleared before the fields are filled, unlike the success path.
        audio.gettingTrackInfo = null;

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
