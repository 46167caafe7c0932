package com.dalvitix.dev16.greekaudiobible;

final class TrackInfoFallback implements Runnable {
   final Audio239646 outer;

   final AudioItem item;

   TrackInfoFallback(Audio239646 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      // Fallback used when the track's file cannot be opened: it shows only the title and
      // description, with the other fields cleared.
      this.outer.removeDialog(3);
      Audio239646.access$4500(this.outer);
      Audio239646.access$4700(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Audio239646.access$4300(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
      Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
