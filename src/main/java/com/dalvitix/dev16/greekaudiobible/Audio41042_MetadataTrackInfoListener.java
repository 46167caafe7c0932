package com.dalvitix.dev16.greekaudiobible;

final class Audio41042_MetadataTrackInfoListener implements MetadataListener {
    Audio41042_MetadataTrackInfoListener(Audio41042 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadataRetrieved(TrackMetadata trackmetadata)
    {
        // Closes dialog 3 before showing dialog 2.
        audio.removeDialog(3);
        // The reset comes first so that fields from an earlier track are cleared before the new
        // values are set.
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if(trackmetadata != null)
        {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else
        {
            // Empty strings instead of null when no metadata came back, so the views always get
            // non-null text.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // Refreshes after updating the fields and setting the flag, then shows the dialog.
        audio.refreshTrackInfoDialog();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio41042 audio;
    final AudioItem item;
}
