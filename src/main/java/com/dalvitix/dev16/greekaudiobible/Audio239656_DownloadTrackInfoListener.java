package com.dalvitix.dev16.greekaudiobible;

/**
 * Receives download callbacks for one track and passes them on to the activity.
 */
final class Audio239656_DownloadTrackInfoListener implements MetadataTask.LoadListener {
    Audio239656_DownloadTrackInfoListener(Audio239656 parent, AudioItem track) {
        this.$this = parent;
        this.val$track = track;
    }

    final Audio239656 $this;
    final AudioItem val$track;

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        $this.showTrackInfo(val$track, info);
    }

    @Override
    public final void onError(String error, int responseCode) {
        // Only the codes -3 and -1 keep the error text. Every other code is ignored.
        if (responseCode == -3 || responseCode == -1) {
            $this.lastBadHtml = error;
        }
    }
}
