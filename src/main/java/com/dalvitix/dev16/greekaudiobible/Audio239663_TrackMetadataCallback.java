/*
 * MetadataListener callback that closes dialog 3, fills the activity's track-info fields from the
 * loaded metadata and the item, clears the lookup state, then opens dialog 2 and logs the event.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239663_TrackMetadataCallback implements MetadataListener {
    final Audio239663 activity;
    final AudioItem item;
    Audio239663_TrackMetadataCallback(Audio239663 act, AudioItem mediaItem) {
        activity = act;
        item = mediaItem;
    }
    @Override
    public final void onMetadataLoaded(TrackMetadata data) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // With null metadata the artist, album and year are set to empty strings instead of null.
        if (data != null) {
            activity.trackInfoArtist = data.artist;
            activity.trackInfoAlbum = data.album;
            activity.trackInfoYear = data.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll is reset so the new info starts at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.gettingTrackInfo = null;
        // The dialog is opened only after every field is set, so that it shows the new values.
        activity.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}
