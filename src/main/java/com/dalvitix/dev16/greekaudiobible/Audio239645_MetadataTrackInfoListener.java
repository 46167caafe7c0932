/*
 * Fills the owning screen's track-info fields when metadata for one AudioItem arrives, then
 * replaces dialog 3 with dialog 2 and logs the event.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239645_MetadataTrackInfoListener implements MetadataListener {

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than left over from an earlier track.
        if(metadata != null)
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The station lines are always cleared because a file has none.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Clearing the task and the pending item marks the lookup as finished.
        owner.pendingInfoItem = null;
        owner.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio239645_MetadataTrackInfoListener(Audio239645 screen, AudioItem audioItem) {
        owner = screen;
        item = audioItem;
    }

    final Audio239645 owner;
    final AudioItem item;
}
