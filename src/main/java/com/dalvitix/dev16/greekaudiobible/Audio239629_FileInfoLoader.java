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
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    // Dialog 3 is removed before dialog 2 is shown with the track details filled in.
    this$0.removeDialog(3);
    this$0.trackInfoTask = null; this$0.trackInfoItem = null;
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
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
    Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
  }
}
