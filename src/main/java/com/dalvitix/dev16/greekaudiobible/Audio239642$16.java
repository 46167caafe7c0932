package com.dalvitix.dev16.greekaudiobible;

final class Audio239642$16 implements MetadataTask.LoadListener {
    final Audio239642 activity;
    final AudioItem audioItem;

    Audio239642$16(Audio239642 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override final public void onMetadataLoaded(StreamMetadata metadata) {
        Audio239642.access$2900(activity, audioItem, metadata);
    }

    @Override final public void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL; all other codes are ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            activity.lastBadPage = url;
        }
    }
}
