package com.dalvitix.dev16.greekaudiobible;

final class Audio239662$17 implements MetadataListener
{
  final Audio239662 audio;
  final AudioItem item;

  Audio239662$17(Audio239662 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata trackInfo)
  {
    // Dialog 3 is closed before dialog 2 shows the track info.
    this.audio.removeDialog(3);

    this.audio.clearTrackInfo();

    // The title and description always come from the item. When there is no metadata the artist,
    // album and year are blanked so stale values are not shown.
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.prepareTrackInfoView();
    this.audio.showingTrackInfo = true;
    // The view is refreshed only after the fields are filled in, and before the dialog appears.
    this.audio.refreshTrackInfoView();
    this.audio.showDialog(2);

    Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
