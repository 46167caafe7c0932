/*
 * Fallback for when reading track metadata fails: it removes dialog 3, drops the pending task, and
 * shows dialog 2 with only the item's title and description.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239647_TrackInfoErrorRunnable implements Runnable {
    final Audio239647 activity;
final AudioItem item;

Audio239647_TrackInfoErrorRunnable(final Audio239647 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        // Cleared here before the fields are set and before the scroll reset, unlike the
        // metadata path, which clears it after them.
        this.activity.gettingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast text are blanked so values from an item shown earlier
        // do not appear here.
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
