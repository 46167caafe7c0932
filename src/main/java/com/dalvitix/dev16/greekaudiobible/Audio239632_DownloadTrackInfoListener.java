package com.dalvitix.dev16.greekaudiobible;

/**
 * Receives track metadata for one item and passes it to showTrackInfo for that item on the owning
 * Audio239632.
 */
final class Audio239632_DownloadTrackInfoListener implements MetadataTask.LoadListener {
    final Audio239632 this$0;
    final AudioItem val$item;

    Audio239632_DownloadTrackInfoListener(final Audio239632 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo trackMetadata2) {
        this.this$0.showTrackInfo(this.val$item, trackMetadata2);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 record the URL as invalid; any other code is ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastInvalidUrl = s;
        }
    }
}
