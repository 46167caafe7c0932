/*
 * Takes the result of a metadata lookup for one audio item and copies it into the owning screen's
 * track-info fields. It then closes the waiting dialog (id 3) and opens the track-info dialog (id
 * 2). A null result leaves artist, album and year as empty strings. Title and description always
 * come from the item itself, and the stream-status text is always cleared.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239648_MetadataTrackInfoListener implements MetadataListener {
    final Audio239648 owner;
    final AudioItem item;

    Audio239648_MetadataTrackInfoListener(Audio239648 screen, AudioItem audioItem)
    {
        owner = screen;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (metadata != null)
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.gettingTrackInfo = null;
        owner.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}
