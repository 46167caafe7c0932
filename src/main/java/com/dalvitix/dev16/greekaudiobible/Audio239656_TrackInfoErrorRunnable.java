package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback when the track's file descriptor fails. It still shows the title and description, with
 * the metadata fields blank.
 */
final class Audio239656_TrackInfoErrorRunnable implements Runnable {
    Audio239656_TrackInfoErrorRunnable(Audio239656 parent, AudioItem track) {
        this.activity = parent;
        this.track = track;
    }

    final Audio239656 activity;
    final AudioItem track;

    @Override
    public final void run() {
        // The loading dialog closes and the task reference is dropped before the info dialog
        // opens.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // Here the pending request is cleared before the fields are filled in, unlike the
        // metadata path, which clears it afterwards.
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // This analytics label keeps failed reads apart from the metadata path, which logs
        // "MediaMetadata".
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
