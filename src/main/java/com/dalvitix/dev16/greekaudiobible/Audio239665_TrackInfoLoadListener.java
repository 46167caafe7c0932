package com.dalvitix.dev16.greekaudiobible;

/**
 * Shows the loaded track info for an item. When loading fails with error code -3 or -1, the
 * URL is remembered on the activity.
 */
final class Audio239665_TrackInfoLoadListener implements MetadataTask.LoadListener {
    final Audio239665 audio;
    final AudioItem item;

    Audio239665_TrackInfoLoadListener(Audio239665 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo metadata) {
        // A success passes the metadata to the activity together with the item that was requested.
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // The codes -3 and -1 are the only errors that record the URL; other codes are ignored.
        if (errorCode == MetadataTask.ERROR_INVALID_PAGE || errorCode == MetadataTask.ERROR_CONNECTION) {
            // Each matching error overwrites the previous value, so only the most recent URL is
            // kept.
            audio.lastBad7Html = url;
        }
    }
};
