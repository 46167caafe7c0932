/*
 * Runs when a track's metadata cannot be read: it closes dialog 3 and opens dialog 2 with the
 * item's own title and description, leaves the other track fields empty and logs the event.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239652_TrackInfoErrorRunnable implements Runnable {
    final Audio239652 owner;
    final AudioItem item;

    Audio239652_TrackInfoErrorRunnable(Audio239652 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        // The pending request is cleared before the fields are set.
        this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll position is reset so the dialog opens at the top for the new track.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
