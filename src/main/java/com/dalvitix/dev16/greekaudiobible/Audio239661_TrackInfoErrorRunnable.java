/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and stream fields empty. It removes dialog 3 and clears the lookup task and the
 * pending item before showing dialog 2, then logs the error case.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239661_TrackInfoErrorRunnable implements Runnable {
    final Audio239661 outer;
    final AudioItem item;

    Audio239661_TrackInfoErrorRunnable(Audio239661 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
