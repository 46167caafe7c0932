/*
 * Fallback used when the track's file could not be read. It shows dialog 2 with only the item's
 * title and description, leaves the other fields empty, and logs the error source.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239660_TrackInfoErrorRunnable
implements Runnable
{
    final Audio239660 audio;
    final AudioItem audioItem;

    Audio239660_TrackInfoErrorRunnable(Audio239660 audio, AudioItem item) {
        this.audio = audio;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // The pending item is cleared here before the fields are set, whereas the metadata path
        // clears it afterwards.
        audio.trackInfoItem = null;
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        // The scroll position is reset so the dialog opens at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
