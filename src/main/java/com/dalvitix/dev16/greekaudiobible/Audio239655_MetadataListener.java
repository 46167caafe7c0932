/*
 * Takes a track's loaded metadata and shows it in the owner's track info dialog after closing the
 * loading dialog; when the metadata is null, artist, album and year stay blank.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239655_MetadataListener implements MetadataListener {

    final Audio239655 owner;
    final AudioItem item;

    Audio239655_MetadataListener(Audio239655 owner, AudioItem item)
    {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
      this.owner.removeDialog(Audio239655.DIALOG_TRACK_INFO_LOADING);
      // The finished request is cleared first.
      this.owner.trackInfoTask = null;
      this.owner.trackInfoTitle = this.item.title;
      // Only artist, album and year come from the metadata; the title and description always come
      // from the item itself.
      if (metadata != null) {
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
      this.owner.trackInfoItem = null;
      this.owner.showDialog(Audio239655.DIALOG_TRACK_INFO);
      Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}
