/*
 * Runnable for a failed track-info lookup: it closes dialog 3, fills the activity's track-info
 * fields from the item's own title and description with the other fields blank, resets the scroll,
 * then opens dialog 2 and logs the error.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239663_TrackInfoErrorRunnable implements Runnable {
    final AudioItem item;
    final Audio239663 activity;
    Audio239663_TrackInfoErrorRunnable(final Audio239663 act, final AudioItem mediaItem) {
        activity = act;
        item = mediaItem;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        // Clearing both references marks that no track-info lookup is in progress.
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
