package com.dalvitix.dev16.greekaudiobible;

final class Audio239657_MetadataTrackInfoListener
    implements MetadataListener
{

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        // Dialog 3 is closed before dialog 2 opens with the fields filled in below.
        this0.removeDialog(3);
        this0.trackInfoTask = null;
        this0.trackInfoTitle = item.title;
        // With no metadata, the fields are cleared to empty strings so values from an earlier
        // track do not remain on screen.
        if(metadata != null)
        {
            this0.trackInfoArtist = metadata.artist;
            this0.trackInfoAlbum = metadata.album;
            this0.trackInfoYear = metadata.year;
        } else
        {
            this0.trackInfoArtist = "";
            this0.trackInfoAlbum = "";
            this0.trackInfoYear = "";
        }
        this0.trackInfoShoutcast = "";
        this0.trackInfoDescription = item.description;
        this0.trackInfoScrollY = 0;
        this0.showingTrackInfo = true;
        this0.pendingItem = null;
        this0.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio239657_MetadataTrackInfoListener(Audio239657 audio239657, AudioItem audioitem)
    {
        this0 = audio239657;
        item = audioitem;
    }

    final Audio239657 this0;
    final AudioItem item;
}
