package com.dalvitix.dev16.greekaudiobible;

final class Audio239657_TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        this0.removeDialog(3);
        this0.trackInfoTask = null;
        this0.pendingItem = null;
        this0.trackInfoTitle = item.title;
        this0.trackInfoArtist = "";
        this0.trackInfoAlbum = "";
        this0.trackInfoYear = "";
        this0.trackInfoShoutcast = "";
        this0.trackInfoDescription = item.description;
        this0.trackInfoScrollY = 0;
        this0.showingTrackInfo = true;
        this0.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio239657_TrackInfoErrorRunnable(Audio239657 audio239657, AudioItem audioitem)
    {
        this0 = audio239657;
        item = audioitem;
    }

    final Audio239657 this0;
    final AudioItem item;
}
