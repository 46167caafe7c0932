/*
 * Shows dialog 2 for one AudioItem using only the item's own title and description. It first
 * removes dialog 3 and clears the pending task and item. Unlike the metadata listener, it always
 * sets artist, album, year and the Shoutcast text to empty strings.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239646_TrackInfoErrorRunnable implements Runnable {
   final Audio239646 outer;

   final AudioItem item;

   Audio239646_TrackInfoErrorRunnable(Audio239646 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.trackInfoTask = null;
      this.outer.pendingAudioItem = null;
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
      Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
