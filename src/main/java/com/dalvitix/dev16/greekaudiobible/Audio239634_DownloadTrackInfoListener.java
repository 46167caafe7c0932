package com.dalvitix.dev16.greekaudiobible;

final class Audio239634_DownloadTrackInfoListener implements MetadataTask.LoadListener {
    final Audio239634 outer;
    final AudioItem track;

    @Override
    public final void onLoaded(ShoutcastInfo trackMetadata) {
        outer.loadTrackInfo(track, trackMetadata);
    }

    @Override
    public final void onError(String source, int code) {
        // Only codes -3 and -1 keep the failing source in lastBadHtml; other error codes are
        // ignored.
        switch (code) {
            case -3:
            case -1:
                outer.lastBadHtml = source;
                break;
            default:
        }
    }

    Audio239634_DownloadTrackInfoListener(Audio239634 outer, AudioItem track) {
        super();
        this.outer = outer;
        this.track = track;
    }
}
