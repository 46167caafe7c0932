/*
 * Relays the result of a metadata task to the activity: on success it passes the item and its info
 * to showTrackInfo, while failures only record the URL, and only for two error codes.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41038_DownloadTrackInfoListener
  implements MetadataTask.LoadListener
{
  final Audio41038 outer;
  final AudioItem item;

  Audio41038_DownloadTrackInfoListener(Audio41038 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(ShoutcastInfo info)
  {
    this.outer.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Any other error code is ignored, so lastBadHtml keeps its earlier value.
    if ((code == MetadataTask.ERROR_INVALID_PAGE) || (code == MetadataTask.ERROR_CONNECTION))
      this.outer.lastBadHtml = url;
  }
}
