/*
 * Runnable that replaces dialog 3 with dialog 2 on an Audio41034 activity, filled with only the
 * item's title and description, blank artist, album, year and Shoutcast text, and a scroll offset
 * of 0, then logs an AssetFileDescriptor error. It leaves the activity's task and request fields
 * as they are.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41034_ShowTrackInfoFailure implements Runnable {
   Audio41034_ShowTrackInfoFailure(Audio41034 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
      Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }

   final Audio41034 owner;
   final AudioItem item;
}
