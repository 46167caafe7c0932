package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback when the track's asset cannot be read: shows the info panel with just the item title
 * and description.
 */
final class Audio239635_TrackInfoErrorRunnable
        implements Runnable {
    final Audio239635 activity;
    final AudioItem item;

    Audio239635_TrackInfoErrorRunnable(Audio239635 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, so it is not left open under dialog 2.
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        // Here the pending item is cleared before the fields are filled, unlike the metadata path;
        // the dialog is shown only once they are set.
        this.activity.pendingAudioItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are always blank here, since this path reads no
        // metadata.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        // This uses the AssetFileDescriptor error label, separate from the MediaMetadata label of
        // the metadata path.
        Analytics.logAction("Audio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
