package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback when metadata cannot be read. The dialog still opens, showing only the item's title and
 * file name.
 */
final class Audio41020_TrackInfoErrorRunnable implements Runnable {

    final Audio41020 owner;
    final AudioItem item;

    Audio41020_TrackInfoErrorRunnable(final Audio41020 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void run() {
        owner.removeDialog(3); // progress dialog
        owner.cancelTrackInfoTask();
        owner.clearTrackInfoDialog();

        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackFileName = item.fileName;

        owner.updateTrackInfoText();
        owner.trackInfoAvailable = true;
        owner.showDialog(2); // track info dialog

        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
