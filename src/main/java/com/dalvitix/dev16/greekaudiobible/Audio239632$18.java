package com.dalvitix.dev16.greekaudiobible;

final class Audio239632$18 implements Runnable {
    final Audio239632 this$0;
    final AudioItem val$item;

    Audio239632$18(final Audio239632 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.refreshTrackInfoDialog();
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.updateInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
