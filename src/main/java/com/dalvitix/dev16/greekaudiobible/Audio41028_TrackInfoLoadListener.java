/*
 * Bridges a MetadataTask to an Audio41028 activity: a successful load passes the item and its
 * parsed info to showTrackInfo, while an error keeps the returned text only for the invalid-page
 * and connection codes.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41028_TrackInfoLoadListener implements MetadataTask.LoadListener {
    final Audio41028 audio;
    final AudioItem item;

    Audio41028_TrackInfoLoadListener(Audio41028 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Any other error code is ignored.
        if (responseCode == MetadataTask.ERROR_INVALID_PAGE || responseCode == MetadataTask.ERROR_CONNECTION) {
            audio.lastInvalidPageHtml = html;
        }
    }
}
