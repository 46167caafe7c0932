/*
 * Receives a MetadataTask result for one audio item: success shows that item's track info on
 * Audio41037, and an error only keeps the response body preview.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41037_DownloadTrackInfoListener implements MetadataTask.LoadListener {
    final Audio41037 audio;
    final AudioItem item;

    Audio41037_DownloadTrackInfoListener(Audio41037 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo trackMetadata) {
        audio.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String bodyPreview, int errorCode) {
        // Other error codes are ignored, leaving lastBadHtml unchanged.
        if (errorCode == MetadataTask.ERROR_INVALID_PAGE || errorCode == MetadataTask.ERROR_CONNECTION) {
            audio.lastBadHtml = bodyPreview;
        }
    }
}
