/*
 * Runnable for an Audio41029 activity, run when a track's metadata cannot be read. It closes
 * dialog 3 and drops infoTask and the pending item. It then fills the track-info fields, resets
 * the scroll offset to 0 and opens dialog 2, and finally logs the error source to Analytics.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41029_TrackInfoErrorRunnable implements Runnable
{
    final Audio41029 outer;
    final AudioItem item;


    Audio41029_TrackInfoErrorRunnable(Audio41029 outer, AudioItem item)
    {
    	super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
    	outer.removeDialog(3);
        outer.infoTask = null;
        // This fallback shows only the title and description when metadata could not be read.
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
