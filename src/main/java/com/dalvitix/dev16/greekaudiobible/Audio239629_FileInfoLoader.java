package com.dalvitix.dev16.greekaudiobible;

final class Audio239629_FileInfoLoader implements MetadataListener
{
  final Audio239629 this$0;
  final AudioItem val$item;

  Audio239629_FileInfoLoader(Audio239629 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Dialog 3 is removed before dialog 2 is shown with the track details filled in.
    this$0.removeDialog(3);
    Audio239629.access$4500(this$0);
    this$0.trackInfoTitle = val$item.title;
    if (metadata != null)
    {
      this$0.trackInfoArtist = metadata.artist;
      this$0.trackInfoAlbum = metadata.album;
      this$0.trackInfoYear = metadata.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio239629.access$4300(this$0);
    this$0.showingTrackInfo = true;
    Audio239629.access$4700(this$0);
    this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
