package com.dalvitix.dev16.greekaudiobible;

final class TrackLoadListener implements MetadataTask.LoadListener {

    final Audio41021 audio;
    final AudioItem item;

    TrackLoadListener(Audio41021 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MetadataResult trackMetadata) {
        audio.showTrackMetadata(item, trackMetadata);
    }

    @Override
    public final void onError(String message, int trackType) {
        // Only track types -3 and -1 keep the message; other types drop the error.
        switch (trackType) {
            case -3:
            case -1:
                audio.metadataErrorMessage = message;
                break;
        }
    }
}
