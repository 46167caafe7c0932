/*
 * Relays a MetadataTask result for one AudioItem to an Audio41013 activity: a loaded result goes
 * to showTrackInfo with that item, and some failures record the URL.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41013_DownloadTrackInfoListener implements MetadataTask.LoadListener {
        final Audio41013 activity;
        final AudioItem item;

        Audio41013_DownloadTrackInfoListener(Audio41013 audio, AudioItem item) {
                activity = audio;
                this.item = item;
        }

        @Override
        public final void onLoaded(ShoutcastInfo metadata) {
                activity.showTrackInfo(item, metadata);
        }

        @Override
        public final void onError(String url, int errorCode) {
                // Only connection and invalid-page errors store the URL in lastBadInfoUrl; any
                // other error code leaves the activity unchanged.
                switch (errorCode) {
                        case MetadataTask.ERROR_CONNECTION:
                        case MetadataTask.ERROR_INVALID_PAGE:
                                activity.lastBadInfoUrl = url;
                                break;
                }
        }
}
