/*
 * Links a MetadataTask for one item back to the activity: a loaded result goes to showTrackInfo,
 * while an invalid-page or connection error records the failing URL in lastInvalidPageHtml.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239653_TrackLoadListener implements MetadataTask.LoadListener
{
   final Audio239653 activity;
   final AudioItem item;

   Audio239653_TrackLoadListener(Audio239653 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public void onError(String url, int errorCode)
   {
      if ((errorCode == MetadataTask.ERROR_INVALID_PAGE) || (errorCode == MetadataTask.ERROR_CONNECTION))
      {
         activity.lastInvalidPageHtml = url;
         return;
      }
   }

   @Override
   public void onLoaded(ShoutcastInfo metadata)
   {
      activity.showTrackInfo(item, metadata);
   }
}
