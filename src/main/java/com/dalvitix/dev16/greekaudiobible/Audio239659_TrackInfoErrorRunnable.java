/*
 * When run, closes the track-info loading dialog and clears the activity's pending task and item.
 * It then fills the activity's track-info fields from the item alone, shows the track-info dialog
 * and logs an analytics action noting the error path.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239659_TrackInfoErrorRunnable implements Runnable {


    final Audio239659 activity;

    private final AudioItem item;

    Audio239659_TrackInfoErrorRunnable(Audio239659 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio239659.DIALOG_TRACK_INFO_LOADING);
        activity.trackInfoTask = null;
        // Unlike the metadata path, the pending item is cleared before the fields are filled in here.
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // No metadata is available on this path, so artist, album, year and shoutcast are set to
        // empty strings rather than keeping earlier values.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio239659.DIALOG_TRACK_INFO);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
