/*
 * Turns a MetadataListener result for one AudioItem into the track-info dialog of an Audio41013
 * activity: it ends the loading state, copies the title, the description and any artist, album and
 * year into the activity's trackInfo fields, then shows DIALOG_TRACK_INFO and logs the action.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41013_MetadataTrackInfoListener implements MetadataListener {
        final Audio41013 activity;
        final AudioItem item;

        Audio41013_MetadataTrackInfoListener(Audio41013 audio, AudioItem item) {
                activity = audio;
                this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata metadata) {
                activity.removeDialog(Audio41013.DIALOG_TRACK_INFO_LOADING);
                activity.trackInfoTask = null;
                activity.trackInfoTitle = item.title;
                // A null result still opens the dialog; artist, album and year are then empty
                // strings rather than null.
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
                // The scroll offset restarts at 0 for each new result.
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.trackInfoItem = null;
                activity.showDialog(Audio41013.DIALOG_TRACK_INFO);
                Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
        }
}
