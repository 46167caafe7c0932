/*
 * Runnable that ends a track-info request that cannot go on: it removes dialog 3, clears the
 * pending task and item, fills the activity's info fields from the item's own title and
 * description with the rest empty, then shows dialog 2 and logs the error.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239653_ErrorRunnable implements Runnable
{
   final Audio239653 activity;
   final AudioItem item;

   Audio239653_ErrorRunnable(Audio239653 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public void run()
   {
      activity.removeDialog(3);
      activity.trackInfoTask = null;
      activity.gettingTrackInfo = null;

      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.trackInfoScrollY = 0;

      activity.showingTrackInfo = true;
      activity.showDialog(2);
      Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
