/*
 * Fills the activity's track-info fields from a loaded TrackMetadata plus the item's own title and
 * description, then removes dialog 3, shows dialog 2 and logs the action as MediaMetadata.
 * Clearing trackInfoTask and gettingTrackInfo drops the activity's references to the finished
 * lookup.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41040_MetadataDialogListener implements MetadataListener {
    final Audio41040 outer;
    final AudioItem item;

    Audio41040_MetadataDialogListener(final Audio41040 activity, final AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // With no metadata the artist, album and year fields become empty strings rather than
        // keeping the previous track's values.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always blanked on this path, and the scroll offset goes back to
        // 0.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.gettingTrackInfo = null;
        outer.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info",
                "MediaMetadata");
    }
}
