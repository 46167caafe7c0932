package com.dalvitix.dev16.greekaudiobible;

final class Audio239657$18
    implements Runnable
{

    @Override
    public final void run()
    {
        this0.removeDialog(3);
        this0.resetTrackInfoViews();
        this0.updateTrackInfoButtons();
        this0.trackInfoTitle = item.title;
        this0.trackInfoArtist = "";
        this0.trackInfoAlbum = "";
        this0.trackInfoYear = "";
        this0.trackInfoShoutcast = "";
        this0.trackInfoDescription = item.description;
        this0.refreshTrackInfoViews();
        this0.trackInfoShown = true;
        this0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio239657$18(Audio239657 audio239657, AudioItem audioitem)
    {
        this0 = audio239657;
        item = audioitem;
    }

    final Audio239657 this0;
    final AudioItem item;
}
