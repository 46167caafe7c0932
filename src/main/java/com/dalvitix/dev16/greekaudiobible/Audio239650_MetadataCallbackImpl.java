/*
 * Receives the outcome of a metadata lookup for one item on behalf of the activity. It removes the
 * waiting dialog (id 3), clears the running task and the pending item, and copies title and
 * description from the item. Artist, album and year come from the result, or become empty strings
 * when the result is null. It then marks the track-info dialog as showing, resets its scroll to
 * the top and opens it (id 2).
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239650_MetadataCallbackImpl implements MetadataListener {

    final Audio239650 activity;
    final AudioItem item;

    Audio239650_MetadataCallbackImpl(final Audio239650 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        activity.removeDialog(3);

        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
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

        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}
