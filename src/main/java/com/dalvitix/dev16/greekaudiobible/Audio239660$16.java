package com.dalvitix.dev16.greekaudiobible;

final class Audio239660$16
implements MetadataTask.LoadListener
{
    final Audio239660 audio;
    final AudioItem audioItem;

    Audio239660$16(Audio239660 audio, AudioItem item) {
        this.audio = audio;
        this.audioItem = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata2 metadata) {
        audio.showTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // only codes -1 and -3 keep their message
        if (code == -3 || code == -1) {
            audio.lastInvalidHtml = message;
        }
    }
}
