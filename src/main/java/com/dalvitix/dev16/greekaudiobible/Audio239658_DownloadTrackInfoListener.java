/*
 * Listener for a MetadataTask: loaded ShoutcastInfo for its AudioItem goes to the activity's
 * showTrackInfo, and the result text from some failures is kept in lastBadHtml.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239658_DownloadTrackInfoListener
  implements MetadataTask.LoadListener
{
  final Audio239658 outer;
  final AudioItem item;

  Audio239658_DownloadTrackInfoListener(Audio239658 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(ShoutcastInfo meta)
  {
    this.outer.showTrackInfo(this.item, meta);
  }

  @Override
  public final void onError(String result, int error)
  {
    // Only invalid-page and connection errors store the text; any other error code leaves
    // lastBadHtml unchanged.
    if (error == MetadataTask.ERROR_INVALID_PAGE) {
      outer.lastBadHtml = result;
    }
    else if (error == MetadataTask.ERROR_CONNECTION) {
      outer.lastBadHtml = result;
    }
  }
}
