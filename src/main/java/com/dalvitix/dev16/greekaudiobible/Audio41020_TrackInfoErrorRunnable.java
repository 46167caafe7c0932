package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback when metadata cannot be read. The dialog still opens, showing only the item's title and
 * description.
 */
final class Audio41020_TrackInfoErrorRunnable implements Runnable {

    final Audio41020 owner;
    final AudioItem item;

    Audio41020_TrackInfoErrorRunnable(final Audio41020 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void run() {
        // The progress dialog is taken down, and the task and item references are cleared, before
        // any field is written.
        owner.removeDialog(Audio41020.DIALOG_TRACK_INFO_LOADING); // progress dialog
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;

        owner.trackInfoTitle = item.title;
        // Blank strings keep an earlier track's artist, album, year and Shoutcast values out of
        // the dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio41020.DIALOG_TRACK_INFO); // track info dialog

        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
