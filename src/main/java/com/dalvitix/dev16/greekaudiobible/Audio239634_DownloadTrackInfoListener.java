/*
 * Forwards the result of a metadata load for one track to the owning Audio239634 instance. On
 * success the track and its metadata go to loadTrackInfo; on an invalid-page or connection error
 * the failing source is stored in lastBadHtml.
 */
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
        // Only invalid-page and connection codes keep the failing source in lastBadHtml; other
        // error codes are ignored.
        switch (code) {
            case MetadataTask.ERROR_INVALID_PAGE:
            case MetadataTask.ERROR_CONNECTION:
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
