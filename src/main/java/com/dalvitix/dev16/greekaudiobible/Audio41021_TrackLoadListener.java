/*
 * Receives the result of a metadata task for one item: success passes the metadata to
 * showTrackInfo, and errors only record their message.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41021_TrackLoadListener implements MetadataTask.LoadListener {

    final Audio41021 audio;
    final AudioItem item;

    Audio41021_TrackLoadListener(Audio41021 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo trackMetadata) {
        audio.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String message, int trackType) {
        // Only invalid-page and connection errors store their message in lastBadHtml; other error
        // types are ignored here.
        switch (trackType) {
            case MetadataTask.ERROR_INVALID_PAGE:
            case MetadataTask.ERROR_CONNECTION:
                audio.lastBadHtml = message;
                break;
        }
    }
}
