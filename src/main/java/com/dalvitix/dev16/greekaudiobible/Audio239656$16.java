package com.dalvitix.dev16.greekaudiobible;

/**
 * Receives download callbacks for one track and passes them on to the activity.
 */
final class Audio239656$16 implements Downloader.DownloadListener {
    Audio239656$16(Audio239656 parent, AudioItem track) {
        this.$this = parent;
        this.val$track = track;
    }

    final Audio239656 $this;
    final AudioItem val$track;

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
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
