/*
 * Passes the outcome of a MetadataTask to Audio239660. A successful load shows the Shoutcast info
 * for the item, while an error only stores its message in lastBad7Html, and only for the
 * invalid-page and connection codes.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239660_DownloadTrackInfoListener
implements MetadataTask.LoadListener
{
    final Audio239660 audio;
    final AudioItem audioItem;

    Audio239660_DownloadTrackInfoListener(Audio239660 audio, AudioItem item) {
        this.audio = audio;
        this.audioItem = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo metadata) {
        audio.showShoutcastInfo(audioItem, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // only codes -1 and -3 keep their message
        if (code == MetadataTask.ERROR_INVALID_PAGE || code == MetadataTask.ERROR_CONNECTION) {
            audio.lastBad7Html = message;
        }
    }
}
