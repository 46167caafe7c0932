/*
 * Receives the result of a metadata lookup for one AudioItem and copies it into the activity's
 * track-info fields before showing dialog 2. The title and description always come from the item;
 * artist, album and year come from the metadata, or become empty strings when the metadata is
 * null.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239653_MetadataListenerImpl implements MetadataListener
{
   final Audio239653 activity;
   final AudioItem item;

   Audio239653_MetadataListenerImpl(Audio239653 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public void onMetadataLoaded(TrackMetadata metadata)
   {
      activity.removeDialog(3);
      activity.trackInfoTask = null;
      activity.trackInfoTitle = item.title;

      if (metadata != null)
      {
         activity.trackInfoArtist = metadata.artist;
         activity.trackInfoAlbum = metadata.album;
         activity.trackInfoYear = metadata.year;
      }
      else
      {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }

      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.trackInfoScrollY = 0;

      activity.showingTrackInfo = true;
      activity.gettingTrackInfo = null;
      activity.showDialog(2);
      Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
   }
}
