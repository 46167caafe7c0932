package com.dalvitix.dev16.greekaudiobible;

final class Audio41042_TrackInfoErrorRunnable implements Runnable {
    Audio41042_TrackInfoErrorRunnable(Audio41042 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // This refresh runs before the fields below are set. updateTrackInfoViews then applies the
        // new values.
        audio.refreshTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio41042 audio;
    final AudioItem item;
}
