/*
 * Fills the activity's track-info fields from media metadata for one audio item and shows the
 * info, clearing the running task and pending request. When metadata is null, artist, album and
 * year become empty strings rather than null, and the description always comes from the audio item
 * itself.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41031_MetadataTrackInfoListener implements MetadataListener {
    final Audio41031 activity;
    final AudioItem audioItem;

    Audio41031_MetadataTrackInfoListener(Audio41031 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = audioItem.title;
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
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingAudioItem = null;
        activity.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}
