package com.dalvitix.dev16.greekaudiobible;

final class Audio41038$17
  implements MetadataListener
{
  final Audio41038 outer;
  final AudioItem item;

  Audio41038$17(Audio41038 paramAudio41038, AudioItem paramAudioItem)
  {
    this.outer = paramAudio41038;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    // The progress dialog 3 is removed before the track info dialog 2 is filled in and shown.
    this.outer.removeDialog(3);
    Audio41038.access$4500(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    // Without metadata, the fields are blanked rather than left over from an earlier track.
    if (paramTrackMetadata != null)
    {
      this.outer.trackInfoArtist = paramTrackMetadata.artist;
      this.outer.trackInfoAlbum = paramTrackMetadata.album;
      this.outer.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // This path never has Shoutcast data, so the field is always cleared.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio41038.access$4300(this.outer);
    this.outer.showingTrackInfo = true;
    Audio41038.access$4700(this.outer);
    // The dialog is shown only after every trackInfo field is set.
    this.outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
