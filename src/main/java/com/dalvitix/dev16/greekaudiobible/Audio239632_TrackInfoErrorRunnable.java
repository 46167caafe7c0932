/*
 * Runs when track info cannot be read for an item. It removes dialog 3, clears the pending request
 * and still opens dialog 2, showing only the item's title and description with the other fields
 * blank. It then logs this error path to Analytics.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239632_TrackInfoErrorRunnable implements Runnable {
    final Audio239632 activity;
    final AudioItem item;

    Audio239632_TrackInfoErrorRunnable(final Audio239632 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingItem = null;
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
