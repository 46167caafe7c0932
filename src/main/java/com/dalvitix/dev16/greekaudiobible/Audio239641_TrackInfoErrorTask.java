/*
 * Runnable that ends a pending track-info lookup on its owner: it closes dialog 3, clears the
 * lookup task and pending item, fills the track-info fields from the item's title and description
 * only, resets the scroll, opens dialog 2 and logs an analytics action.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239641_TrackInfoErrorTask implements Runnable {

    final Audio239641 owner;
    final AudioItem item;

    Audio239641_TrackInfoErrorTask(Audio239641 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);

        // The lookup is over: drop its task
        owner.infoTask = null;

        owner.pendingTrackItem = null;

        // Show the track title
        owner.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast fields are blanked so that values from an earlier
        // track are not shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // The dialog opens scrolled to the top
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.showDialog(2);

        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
