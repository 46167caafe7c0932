/*
 * Receives a MetadataTask result for one audio item on behalf of an Audio239630 owner: a
 * successful load passes the item and its Shoutcast info to owner.showTrackInfo, and an error may
 * record the failing URL in owner.lastInvalidHtml.
 */
package com.dalvitix.dev16.greekaudiobible;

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
        // Only invalid-page and connection error codes record the URL; other codes are ignored.
        if (err == MetadataTask.ERROR_INVALID_PAGE
                || err == MetadataTask.ERROR_CONNECTION) {
            owner.lastInvalidHtml = url;
        }
    }
}
