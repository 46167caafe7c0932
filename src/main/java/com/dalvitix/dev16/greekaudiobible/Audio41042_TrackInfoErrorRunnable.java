package com.dalvitix.dev16.greekaudiobible;

final class Audio41042_TrackInfoErrorRunnable implements Runnable {
    Audio41042_TrackInfoErrorRunnable(Audio41042 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // The pending item is cleared before the fields below are set. The dialog's prepare step
        // then shows the new values.
        audio.trackInfoItem = null;
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio41042 audio;
    final AudioItem item;
}
