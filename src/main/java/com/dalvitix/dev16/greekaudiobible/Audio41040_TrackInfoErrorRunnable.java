package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback that shows the track info dialog with only the title and description when the file
 * descriptor cannot be read.
 */
final class Audio41040_TrackInfoErrorRunnable implements Runnable {
    final Audio41040 outer;
    final AudioItem item;

    Audio41040_TrackInfoErrorRunnable(final Audio41040 activity, final AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The task and request fields are cleared, as on the metadata path, so nothing still
        // counts as in progress.
        outer.trackInfoTask = null;
        outer.gettingTrackInfo = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Dialog 2 opens scrolled to the top rather than at an earlier track's position.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // The other fields are blanked first so the dialog does not show data left over from an
        // earlier track.
        outer.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
