/*
 * Used when a track's info lookup fails. It removes the waiting dialog (id 3) and drops the task
 * and pending item. It fills the activity's track-info fields from the item alone, with every
 * metadata field empty, and opens the track-info dialog (id 2). The failure is logged as an
 * asset-descriptor error.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239650_PostTrackInfoError implements Runnable {

    final Audio239650 activity;
    final AudioItem item;

    Audio239650_PostTrackInfoError(final Audio239650 activity,
                                      final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        // Here the dialog is prepared before the fields are set, unlike Audio239650_MetadataCallbackImpl,
        // which sets them first.
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
