package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback used when reading metadata fails: it shows the track info with only the title and
 * description.
 */
final class Audio41019_TrackInfoErrorRunnable implements Runnable {
    final Audio41019 activity;
    private final AudioItem item;

    Audio41019_TrackInfoErrorRunnable(Audio41019 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before dialog 2 is shown with the fallback fields.
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        // Cleared before the fields are filled, unlike in the metadata callback, where it is cleared
        // only after the dialog data is set.
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Only the title and description come from the item. The other fields are blanked, so
        // nothing from an earlier track carries over.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        // This label keeps the failure path apart from the metadata path in the logged actions.
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
