/*
 * Handles a failed track-info read for one AudioItem on the owning Audio239651. It drops the
 * pending task and item, fills the info fields with only the item's title and description, shows
 * dialog 2 and logs an error action.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239651_TrackInfoErrorRunnable implements Runnable {
    final Audio239651 owner;
    final AudioItem item;

    Audio239651_TrackInfoErrorRunnable(Audio239651 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.gettingTrackInfo = null;
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast text are blanked rather than left over from an earlier
        // lookup.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
