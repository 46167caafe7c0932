/*
 * Once a track's metadata result arrives, closes the loading dialog and fills the activity's
 * track-info fields from the item's title and description and the metadata's artist, album and
 * year. It then shows the track-info dialog and logs that the data came from MediaMetadata.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239659_TrackInfoMetadataListener implements com.dalvitix.dev16.greekaudiobible.MetadataListener
{

    final Audio239659 activity;
    private final AudioItem item;

    Audio239659_TrackInfoMetadataListener(Audio239659 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        activity.removeDialog(Audio239659.DIALOG_TRACK_INFO_LOADING);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result is not an error here: the three metadata fields become empty strings and
        // the dialog is still shown.
        if (metadata != null)
        {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast text is blank on both branches because this listener receives no
        // ShoutcastInfo.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The pending item is cleared only after every field is set, just before the dialog is
        // shown.
        activity.trackInfoItem = null;
        activity.showDialog(Audio239659.DIALOG_TRACK_INFO);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}
