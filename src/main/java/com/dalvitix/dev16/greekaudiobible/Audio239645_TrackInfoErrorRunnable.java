/*
 * Handles a failed track-info lookup: it ends the pending lookup, shows dialog 2 with only the
 * item's own title and description, blanks every metadata field and logs that the error path was
 * taken.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239645_TrackInfoErrorRunnable implements Runnable {

    Audio239645_TrackInfoErrorRunnable(Audio239645 screen, AudioItem audioItem) {
        owner = screen;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Empty strings, not null, replace any values left from an earlier track.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio239645 owner;
    final AudioItem item;
}
