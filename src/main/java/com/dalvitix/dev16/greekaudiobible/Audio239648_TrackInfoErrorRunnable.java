/*
 * Runs when a track's info cannot be read. It closes the owner's waiting dialog (id 3) and clears
 * the pending task and item. It fills the track-info fields from the item alone, leaving artist,
 * album, year and stream text empty, and then opens the track-info dialog (id 2).
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239648_TrackInfoErrorRunnable implements java.lang.Runnable {
    final Audio239648 owner;
    final AudioItem item;

    Audio239648_TrackInfoErrorRunnable(Audio239648 screen, AudioItem audioItem)
    {
        owner = screen;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
