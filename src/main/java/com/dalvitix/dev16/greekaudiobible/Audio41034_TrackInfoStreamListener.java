/*
 * Applies a TrackMetadata result for one AudioItem to an Audio41034 activity. It removes dialog 3,
 * sets title and description from the item and artist, album and year from the metadata, blanks
 * the Shoutcast text, resets the scroll offset to 0, marks the info as showing, opens dialog 2 and
 * logs the action.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41034_TrackInfoStreamListener implements MetadataListener {
   Audio41034_TrackInfoStreamListener(Audio41034 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.owner.removeDialog(3);
      this.owner.trackInfoTitle = this.item.title;
      // A null result opens the dialog anyway, with empty artist, album and year.
      if(metadata != null) {
         this.owner.trackInfoArtist = metadata.artist;
         this.owner.trackInfoAlbum = metadata.album;
         this.owner.trackInfoYear = metadata.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
      Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
   }

   final Audio41034 owner;
   final AudioItem item;
}
