/*
 * Shows the track-info dialog when metadata could not be read, filling only the item's own title
 * and description and blanking the other fields. It clears the task reference and the pending
 * item, closes dialog 3, resets the scroll offset to 0 and logs the failure under its own label.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239657_TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio239657_TrackInfoErrorRunnable(Audio239657 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    final Audio239657 activity;
    final AudioItem item;
}
