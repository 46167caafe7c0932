/*
 * Shows the track-info dialog of an Audio41013 activity with only the item's title and description
 * when no metadata could be read; the analytics label ties this path to an AssetFileDescriptor
 * error.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41013_TrackInfoErrorRunnable implements Runnable {
        final Audio41013 activity;
        final AudioItem item;

        Audio41013_TrackInfoErrorRunnable(Audio41013 audio, AudioItem item) {
                activity = audio;
                this.item = item;
        }

        @Override
        public final void run() {
                // The loading dialog and the task and item references are cleared before the
                // fields are filled, so no lookup is still recorded as running once the info
                // dialog opens.
                activity.removeDialog(Audio41013.DIALOG_TRACK_INFO_LOADING);
                activity.trackInfoTask = null;
                activity.trackInfoItem = null;
                activity.trackInfoTitle = item.title;
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.showDialog(Audio41013.DIALOG_TRACK_INFO);
                Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
}
