package com.dalvitix.dev16.greekaudiobible;

/**
 * Shows the track info dialog with only the item's title and description, for when no metadata
 * could be read.
 */
final class Audio239665_TrackInfoFallbackRunnable implements Runnable {
    final Audio239665 audio;
    final AudioItem item;

    Audio239665_TrackInfoFallbackRunnable(Audio239665 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same dialog change as the metadata path, but only the item's own title and description
        // are shown.
        audio.removeDialog(Audio239665.DIALOG_GETTING_TRACK_INFO);
        audio.trackInfoTask = null;
        // Unlike the metadata path, the pending request is cleared before the fields are filled
        // in.
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset is reset to 0 so the fallback dialog opens at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio239665.DIALOG_TRACK_INFO_ID);
        // This label separates the asset-error path from the "MediaMetadata" label of the normal
        // path.
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
