/*
 * Forwards a loaded ShoutcastInfo result for one item to the activity's showTrackInfo, and keeps
 * the message of certain errors in the activity's lastInvalidPageHtml field.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239626_DownloadTrackInfoListener implements MetadataTask.LoadListener {
    /**
     * Both references are fixed at construction so that the callback reports for the item that
     * started the load.
     */
    final Audio239626 activity;
    final AudioItem item;

    Audio239626_DownloadTrackInfoListener(Audio239626 audio239626, AudioItem audioItem) {
        this.activity = audio239626;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String msg, int code) {
        // Only invalid-page and connection codes keep the message; other errors are dropped.
        if (code == MetadataTask.ERROR_INVALID_PAGE || code == MetadataTask.ERROR_CONNECTION) {
            // Later qualifying errors overwrite any earlier stored message.
            this.activity.lastInvalidPageHtml = msg;
        }
    }
}
