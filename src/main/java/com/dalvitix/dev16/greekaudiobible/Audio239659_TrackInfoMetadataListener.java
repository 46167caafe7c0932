package com.dalvitix.dev16.greekaudiobible;

/**
 * Fills the activity's track info fields from the metadata and replaces dialog 3 with dialog 2.
 */
final class Audio239659_TrackInfoMetadataListener implements com.dalvitix.dev16.greekaudiobible.MetadataListener
{

    final Audio239659 activity;
    private final AudioItem item;

    Audio239659_TrackInfoMetadataListener(Audio239659 audio239659, AudioItem audioitem)
    {
        activity = audio239659;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackTitle = item.title;
        // Null metadata still shows the dialog, with the artist, album and year left as empty
        // strings.
        if (trackmetadata != null)
        {
            activity.trackArtist = trackmetadata.artist;
            activity.trackAlbum = trackmetadata.album;
            activity.trackYear = trackmetadata.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // The Shoutcast field is always cleared, even when metadata is present.
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfo();
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
