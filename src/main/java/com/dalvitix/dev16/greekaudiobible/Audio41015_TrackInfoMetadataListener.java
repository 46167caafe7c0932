package com.dalvitix.dev16.greekaudiobible;

/**
 * Fills the track info fields from metadata and shows dialog 2 in place of dialog 3.
 */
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
    Audio41015.access$4500(outer);
    outer.infoTitle = item.title;
    // Null metadata still opens the dialog, with artist, album and year left empty.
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
    Audio41015.access$4300(outer);
    outer.showingTrackInfo = true;
    Audio41015.access$4700(outer);
    outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
