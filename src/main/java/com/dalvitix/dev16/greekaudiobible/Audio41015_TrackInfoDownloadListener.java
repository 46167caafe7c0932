/*
 * Callback for a MetadataTask lookup. A successful load goes straight to showTrackInfo; an
 * invalid-page or connection error stores the error text as lastInvalidUrl, and any other error is
 * ignored.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41015_TrackInfoDownloadListener implements MetadataTask.LoadListener {
  final Audio41015 outer;
  final AudioItem item;

  Audio41015_TrackInfoDownloadListener(Audio41015 audio, AudioItem track) {
    outer = audio;
    item = track;
  }

  @Override
  public final void onLoaded(ShoutcastInfo trackMetadata) {
    outer.showTrackInfo(item, trackMetadata);
  }

  @Override
  public final void onError(String errorMessage, int errorCode) {
    if(errorCode == MetadataTask.ERROR_INVALID_PAGE || errorCode == MetadataTask.ERROR_CONNECTION) {
      outer.lastInvalidUrl = errorMessage;
    }

  }
}
