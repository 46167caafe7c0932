/*
 * Fills the activity's track-info fields from the item alone, clearing artist, album, year and
 * Shoutcast, and clears the task and in-progress markers. It then removes dialog 3, opens dialog 2
 * and logs an error-labelled action.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239626_TrackInfoErrorRunnable implements Runnable {
    final Audio239626 activity;
    final AudioItem item;

    Audio239626_TrackInfoErrorRunnable(Audio239626 audio239626, AudioItem audioItem) {
        this.activity = audio239626;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before any fields change, as in the metadata listener.
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.gettingTrackInfo = null;
        this.activity.trackInfoTitle = this.item.title;
        // There is no metadata on this path, so these fields are shown empty and not left over
        // from an earlier lookup.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
