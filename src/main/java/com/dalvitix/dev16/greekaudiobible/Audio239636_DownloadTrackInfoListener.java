/*
 * Handles the MetadataTask result for one AudioItem on behalf of the Audio239636 activity: loaded
 * metadata goes to showTrackInfo, and the HTML from invalid-page or connection errors is kept on
 * the activity.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239636_DownloadTrackInfoListener implements MetadataTask.LoadListener {

    final Audio239636 audio;

    final AudioItem item;

    @Override
    public final void onLoaded(ShoutcastInfo metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Invalid-page and connection errors keep the HTML on the activity; others are ignored.
        if (errorCode == MetadataTask.ERROR_INVALID_PAGE
                || errorCode == MetadataTask.ERROR_CONNECTION) {
            audio.lastBad7Html = html;
        }
    }

    Audio239636_DownloadTrackInfoListener(Audio239636 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
}
