package com.dalvitix.dev16.greekaudiobible;

/**
 * Forwards loaded metadata to the activity for this item.
 */
final class Audio239636_DownloadTrackInfoListener implements MetadataTask.LoadListener {

    final Audio239636 audio;

    final AudioItem item;

    @Override
    public final void onLoaded(ShoutcastInfo metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // For error codes -3 and -1 the HTML is kept on the activity. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBad7Html = html;
        }
    }

    Audio239636_DownloadTrackInfoListener(Audio239636 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
}
