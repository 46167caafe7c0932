/*
 * Receives the result of a metadata task for one audio item: a successful load is passed on to
 * showTrackInfo for that item, and an invalid-page or connection error stores the failing URL in
 * lastBadHtmlUrl.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239662_DownloadTrackInfoListener implements MetadataTask.LoadListener
{
  final Audio239662 audio;
  final AudioItem item;

  Audio239662_DownloadTrackInfoListener(Audio239662 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(ShoutcastInfo trackInfo) {
    this.audio.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String url, int errorCode) {
    // Any other error code is ignored.
    if ((errorCode == MetadataTask.ERROR_INVALID_PAGE) || (errorCode == MetadataTask.ERROR_CONNECTION))
      this.audio.lastBadHtmlUrl = url;
  }
}
