/*
 * Applies the result of a metadata read to an Audio41029 activity. It closes dialog 3, clears
 * infoTask and pendingItem, and copies artist, album and year from the result, or blanks them when
 * the result is null. Title and description are taken from the item, the stream field is blanked
 * and the scroll offset is reset to 0. Dialog 2 is then opened and the MediaMetadata source is
 * logged.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41029_MetadataTrackInfoListener implements MetadataListener
{
    final Audio41029 outer;
    final AudioItem item;

    Audio41029_MetadataTrackInfoListener(Audio41029 outer, AudioItem item)
    {
    	super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metData)
    {
    	outer.removeDialog(3);
        outer.infoTask = null;

        outer.trackInfoTitle = item.title;

        if (metData != null)
        {
            outer.trackInfoArtist = metData.artist;
            outer.trackInfoAlbum = metData.album;
            outer.trackInfoYear = metData.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}
