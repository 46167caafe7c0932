package com.dalvitix.dev16.greekaudiobible;

final class Audio41013_MetadataTrackInfoListener implements MetadataListener {
        final Audio41013 this$0;
        final AudioItem val$item;

        Audio41013_MetadataTrackInfoListener(Audio41013 audio, AudioItem item) {
                this$0 = audio;
                val$item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata metadata) {
                // Dialog 3 is closed before dialog 2 opens, so the two are never shown together.
                this$0.removeDialog(3);
                this$0.trackInfoTask = null;
                this$0.trackInfoTitle = val$item.title;
                // Without metadata the artist, album and year are shown empty, not left with the
                // previous track's values.
                if (metadata != null) {
                        this$0.trackInfoArtist = metadata.artist;
                        this$0.trackInfoAlbum = metadata.album;
                        this$0.trackInfoYear = metadata.year;
                } else {
                        this$0.trackInfoArtist = "";
                        this$0.trackInfoAlbum = "";
                        this$0.trackInfoYear = "";
                }
                // Always cleared because these fields are shared with other tracks.
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = val$item.description;
                this$0.trackInfoScrollY = 0;
                this$0.showingTrackInfo = true;
                this$0.trackInfoItem = null;
                this$0.showDialog(2);
                Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
        }
}
