package com.dalvitix.dev16.greekaudiobible;

/**
 * Forwards loaded metadata to the activity for this item.
 */
final class Audio239636$16 implements MetadataTask.LoadListener {

    final Audio239636 audio;

    final AudioItem item;

    @Override
    public final void onMetadataLoaded(TrackMetadata2 metadata) {
        audio.handleMetadata(item, metadata);
    }

    @Override
    public final void onLoadError(String html, int errorCode) {
        // For error codes -3 and -1 the HTML is kept on the activity. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBad7Html = html;
        }
    }

    Audio239636$16(Audio239636 audio1, AudioItem audioitem) {
        super();
        audio = audio1;
        item = audioitem;
    }
}
