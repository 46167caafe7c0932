package com.dalvitix.dev16.greekaudiobible;

/**
 * Shoutcast info callback for one item. A successful load is handed to showTrackInfo on the
 * activity for that item.
 */
final class Audio239629_ShoutcastInfoLoader implements MetadataTask.LoadListener
{
  final Audio239629 activity;
  final AudioItem item;

  Audio239629_ShoutcastInfoLoader(Audio239629 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(ShoutcastInfo metadata)
  {
    activity.showTrackInfo(item, metadata);
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // Only the invalid-page and connection error codes record the URL; other errors are ignored.
    if ((errorCode == MetadataTask.ERROR_INVALID_PAGE)
        || (errorCode == MetadataTask.ERROR_CONNECTION)) {
      activity.lastBadInfoUrl = url;
    }
  }
}
