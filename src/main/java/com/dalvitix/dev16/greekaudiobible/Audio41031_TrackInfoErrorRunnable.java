/*
 * Runs when track info could not be read for an item: clears the running task and pending request,
 * fills the track-info fields with only the item's title and description, leaving artist, album,
 * year and shoutcast empty, then shows the info and logs the event as an AssetFileDescriptor
 * error.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41031_TrackInfoErrorRunnable implements Runnable {
    final Audio41031 activity;
    final AudioItem audioItem;

    Audio41031_TrackInfoErrorRunnable(Audio41031 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // Unlike the metadata path, the pending request is cleared before the fields are filled in.
        activity.pendingAudioItem = null;
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
