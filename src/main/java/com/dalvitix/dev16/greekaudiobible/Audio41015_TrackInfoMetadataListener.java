/*
 * Callback for a local metadata read. It removes dialog 3, copies artist, album and year from the
 * result (all blank when the result is null) next to the item's own title and description, clears
 * the pending state, resets the scroll, shows dialog 2 and logs the event.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41015_TrackInfoMetadataListener implements MetadataListener {
  final Audio41015 outer;
  final AudioItem item;

  Audio41015_TrackInfoMetadataListener(Audio41015 audio, AudioItem track) {
    outer = audio;
    item = track;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    outer.infoTitle = item.title;
    if(metadata != null) {
      outer.infoArtist = metadata.artist;
      outer.infoAlbum = metadata.album;
      outer.infoYear = metadata.year;
    } else {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
    }

    outer.infoShoutcast = "";
    outer.infoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.pendingItem = null;
    outer.showDialog(2);
    Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
  }
}
