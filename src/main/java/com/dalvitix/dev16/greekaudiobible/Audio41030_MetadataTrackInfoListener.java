/*
 * Applies a TrackMetadata result for one AudioItem to an Audio41030 activity and opens dialog 2 in
 * place of dialog 3. It clears the pending task and request, takes the title and description from
 * the item and the artist, album and year from the metadata, blanks the Shoutcast text, resets the
 * scroll offset to 0 and then logs the action.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41030_MetadataTrackInfoListener implements MetadataListener {
    final Audio41030 activity;
    final AudioItem item;

    Audio41030_MetadataTrackInfoListener(final Audio41030 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.gettingTrackInfo = null;
        activity.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}
