package com.dalvitix.dev16.greekaudiobible;

/**
 * Callback for a metadata fetch on one item; success shows the track info, failures only keep the
 * response body.
 */
final class Audio239647$16 implements MetadataTask.LoadListener {
    final Audio239647 this$0;
final AudioItem val$item;

Audio239647$16(final Audio239647 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onLoaded(final TrackMetadata2 metadata) {
        Audio239647.showTrackInfo(this.this$0, this.val$item, metadata);
    }

    @Override
    public final void onLoadError(final String responseContent, final int statusCode) {
        // Only status codes -3 and -1 keep the response body in lastBadHtml; other errors are
        // dropped.
        if (statusCode == -3 || statusCode == -1) {
            this.this$0.lastBadHtml = responseContent;
        }
    }
}
