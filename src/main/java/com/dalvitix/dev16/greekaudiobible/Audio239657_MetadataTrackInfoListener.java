/*
 * Fills the activity's track-info fields from the loaded metadata and the requested item, closes
 * dialog 3 and shows dialog 2. Null metadata still shows the dialog, with empty artist, album and
 * year. The running task reference and the pending item are cleared, the stored scroll offset is
 * reset to 0, and the event is logged.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239657_MetadataTrackInfoListener
    implements MetadataListener
{

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        if(metadata != null)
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
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio239657_MetadataTrackInfoListener(Audio239657 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    final Audio239657 activity;
    final AudioItem item;
}
