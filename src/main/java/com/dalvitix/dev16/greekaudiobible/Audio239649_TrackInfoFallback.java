/*
 * A fallback Runnable that opens dialog 2 using only the item's own title and description. It
 * first removes dialog 3, drops the pending task and item, and blanks the artist, album, year and
 * shoutcast fields. It then logs an analytics action labelled as an AssetFileDescriptor error.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239649_TrackInfoFallback implements java.lang.Runnable {
    final Audio239649 activity;
    final AudioItem item;

    Audio239649_TrackInfoFallback(Audio239649 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Resetting the scroll position makes the dialog open at the top instead of where an
        // earlier view left it.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
