/*
 * Takes the result of a MetadataTask for one audio item and passes it back to the Audio239643
 * screen.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239643_DownloadTrackInfoListener implements MetadataTask.LoadListener {
    final Audio239643 audio;
    final AudioItem item;

    Audio239643_DownloadTrackInfoListener(Audio239643 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo track) {
        audio.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only invalid-page and connection errors record the failing URL on the screen; other
        // error codes are ignored.
        if (errorCode == MetadataTask.ERROR_INVALID_PAGE || errorCode == MetadataTask.ERROR_CONNECTION) {
            audio.lastInvalidTrackUrl = url;
        }
    }
}
