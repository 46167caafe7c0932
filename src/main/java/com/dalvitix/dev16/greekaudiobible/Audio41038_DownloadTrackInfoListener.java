package com.dalvitix.dev16.greekaudiobible;

final class Audio41038_DownloadTrackInfoListener
  implements MetadataTask.LoadListener
{
  final Audio41038 outer;
  final AudioItem item;

  Audio41038_DownloadTrackInfoListener(Audio41038 paramAudio41038, AudioItem paramAudioItem)
  {
    this.outer = paramAudio41038;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(ShoutcastInfo paramTrackMetadata2)
  {
    this.outer.showTrackInfo(this.item, paramTrackMetadata2);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the returned text in lastBadHtml; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.outer.lastBadHtml = paramString;
  }
}
