package com.dalvitix.dev16.greekaudiobible;

final class Audio41042_MetadataTrackInfoListener implements MetadataListener {
    Audio41042_MetadataTrackInfoListener(Audio41042 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        // Closes dialog 3 before showing dialog 2.
        audio.removeDialog(3);
        // The finished task is dropped first; every field below is then set, so none is left over
        // from an earlier track.
        audio.trackInfoTask = null;
        audio.trackTitle = item.title;
        if(metadata != null)
        {
            audio.trackArtist = metadata.artist;
            audio.trackAlbum = metadata.album;
            audio.trackYear = metadata.year;
        } else
        {
            // Empty strings instead of null when no metadata came back, so the views always get
            // non-null text.
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Clears the pending item after updating the fields and setting the flag, then shows the dialog.
        audio.trackInfoItem = null;
        audio.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio41042 audio;
    final AudioItem item;
}
