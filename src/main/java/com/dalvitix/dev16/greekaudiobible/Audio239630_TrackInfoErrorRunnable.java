/*
 * Shows track info built only from the item itself after reading it fails: the title and
 * description come from the item, artist, album, year and station are empty, the scroll position
 * is reset, and dialog 3 gives way to dialog 2 before the error path is logged.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239630_TrackInfoErrorRunnable implements Runnable {
    final Audio239630 owner;
    final AudioItem item;
    Audio239630_TrackInfoErrorRunnable(Audio239630 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // The pending item is cleared before the fields are set, the reverse of the order used
        // in Audio239630_MetadataTrackInfoListener.
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logAction("Audio",
                    "Show Track Info",
                    "Error (AssetFileDescriptor)");
    }
}
