/*
 * Used when reading a track's metadata fails: it still opens track-info dialog 2, with only the
 * item's title and description. Artist, album, year and shoutcast are blanked so that values from
 * an earlier item are not shown, and dialog 3 is removed first.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239642_TrackInfoErrorRunnable implements Runnable {
    final Audio239642 activity;
    final AudioItem audioItem;

    Audio239642_TrackInfoErrorRunnable(Audio239642 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override final public void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
