/*
 * Receives the result of a metadata fetch for one audio item. On success it hands the metadata and
 * the item to the screen to show track info. On page or connection errors it stores the error
 * message on the screen and ignores other error codes.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41025_DownloadTrackInfoListener implements MetadataTask.LoadListener {

    final Audio41025 audio;
    final AudioItem item;

    // Constructor
    Audio41025_DownloadTrackInfoListener(Audio41025 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int errorCode) {
        switch (errorCode) {
            case MetadataTask.ERROR_INVALID_PAGE:
            case MetadataTask.ERROR_CONNECTION:
                audio.lastBad7Html = message;
                break;
            default:
                break;
        }
    }
}
