package com.dalvitix.dev16.greekaudiobible;

final class TrackInfoErrorRunnable implements Runnable {
    final AudioItem item;
    final Audio239663 activity;
    TrackInfoErrorRunnable(final Audio239663 act, final AudioItem mediaItem) {
        activity = act;
        item = mediaItem;
    }
    @Override
    public final void run() {
        // Metadata could not be read, so the panel is shown with the item's own title and
        // description and empty tag fields.
        activity.removeDialog(3);
        Audio239663.clearTrackInfoDisplay(activity);
        Audio239663.showTrackInfoPanel(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Audio239663.updateTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
