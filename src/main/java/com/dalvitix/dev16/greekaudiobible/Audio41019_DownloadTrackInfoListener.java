package com.dalvitix.dev16.greekaudiobible;

/**
 * Callback that passes loaded metadata back to the activity for this item.
 */
final class Audio41019$16 implements MetadataTask.LoadListener {
    final Audio41019 this$0;
    private final /* synthetic */ AudioItem val$item;

    Audio41019$16(Audio41019 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata2 metadata) {
        Audio41019.access$2900(this.this$0, this.val$item, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Codes -3 and -1 carry the response text as the message, which is kept in lastBadHtml;
        // other codes are ignored.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = message;
        }
    }
}
