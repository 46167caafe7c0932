/*
 * Runnable that opens dialog 2 on an Audio41030 activity showing only the item's own details,
 * logged as an AssetFileDescriptor error. It removes dialog 3, clears the pending task and
 * request, keeps the item's title and description, blanks artist, album, year and Shoutcast text,
 * and resets the scroll offset to 0.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41030_TrackInfoErrorRunnable implements Runnable {
    final Audio41030 activity;
    final AudioItem item;

    Audio41030_TrackInfoErrorRunnable(final Audio41030 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfo = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
