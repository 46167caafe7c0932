package com.dalvitix.dev16.greekaudiobible;

/**
 * Metadata callback bound to one item; shows loaded metadata for it, or records the URL on error.
 */
final class Audio239630_DownloadTrackInfoListener implements MetadataTask.LoadListener {
    final Audio239630 owner;
    final AudioItem item;
    Audio239630_DownloadTrackInfoListener(Audio239630 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded( ShoutcastInfo trackInfo ) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int err) {
        // Only error codes -3 and -1 record the URL; other codes are ignored.
        if (err == -3
                || err == -1) {
            owner.lastInvalidHtml = url;
        }
    }
}
