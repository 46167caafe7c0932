package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback used when reading metadata fails: it shows the track info with only the title and
 * description.
 */
final class Audio41019$18 implements Runnable {
    final Audio41019 this$0;
    private final /* synthetic */ AudioItem val$item;

    Audio41019$18(Audio41019 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio41019.access$4500(this.this$0);
        // Called before the fields are filled, unlike in the metadata callback, where it runs only
        // after the dialog data is set.
        Audio41019.access$4700(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio41019.access$4300(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
