/*
 * Fills the outer Audio239646's track-info fields from the loaded TrackMetadata and the
 * AudioItem's own title and description, then removes dialog 3, shows dialog 2 and logs the
 * action.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239646_MetadataTrackInfoListener implements MetadataListener {
   final Audio239646 outer;

   final AudioItem item;

   Audio239646_MetadataTrackInfoListener(Audio239646 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.outer.removeDialog(3);
      // Clearing trackInfoTask and pendingAudioItem before the dialog opens leaves no lookup
      // recorded as pending once the info is shown.
      this.outer.trackInfoTask = null;
      this.outer.trackInfoTitle = this.item.title;
      // With null metadata the dialog is still shown, and artist, album and year are set to empty
      // strings so no earlier track's values remain.
      if (metadata != null) {
         this.outer.trackInfoArtist = metadata.artist;
         this.outer.trackInfoAlbum = metadata.album;
         this.outer.trackInfoYear = metadata.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.pendingAudioItem = null;
      this.outer.showDialog(2);
      Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
   }
}
