/*
 * Callback for a MetadataTask that loads track info. A successful load is passed to
 * Audio239654.showTrackInfo together with the item. An invalid-page or connection error stores its
 * result string in lastInvalidPageHtml, and any other error type is ignored.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239654_TrackInfoLoadListener implements MetadataTask.LoadListener {
 private final Audio239654 audio;
 private final AudioItem item;
 
 Audio239654_TrackInfoLoadListener(Audio239654 audio, AudioItem item)
 {
  this.audio = audio;
  this.item = item;
 }
 
 @Override
 public final void onLoaded(ShoutcastInfo metadata)
 {
  audio.showTrackInfo(item, metadata);
 }

 @Override
 public final void onError(String result, int errorType)
 {
  if (errorType == MetadataTask.ERROR_INVALID_PAGE || errorType == MetadataTask.ERROR_CONNECTION)
   audio.lastInvalidPageHtml = result;
 }
}
