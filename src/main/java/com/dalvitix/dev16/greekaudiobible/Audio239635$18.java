package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback when the track's asset cannot be read: shows the info panel with just the item title
 * and description.
 */
final class Audio239635$18
        implements Runnable {
    final Audio239635 activity;
    final AudioItem item;

    Audio239635$18(Audio239635 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Here the panel is updated before the fields are filled, unlike the metadata path, so it
        // is drawn from the reset values.
        this.activity.updateTrackInfoPanel();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
