package com.dalvitix.dev16.greekaudiobible;

final class Audio41013_TrackInfoErrorRunnable implements Runnable {
        final Audio41013 this$0;
        final AudioItem val$item;

        Audio41013_TrackInfoErrorRunnable(Audio41013 audio, AudioItem item) {
                this$0 = audio;
                val$item = item;
        }

        @Override
        public final void run() {
                this$0.removeDialog(3);
                Audio41013.access$4500(this$0);
                Audio41013.access$4700(this$0);
                this$0.trackInfoTitle = val$item.title;
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = val$item.description;
                Audio41013.access$4300(this$0);
                this$0.showingTrackInfo = true;
                // Same fields as the metadata path but with no metadata, so only the title and
                // description are filled in.
                this$0.showDialog(2);
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
}
