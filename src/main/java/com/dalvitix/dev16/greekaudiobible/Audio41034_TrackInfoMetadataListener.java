/*
 * Forwards a MetadataTask lookup for one AudioItem to an Audio41034 activity. Success goes to
 * showTrackInfo with the item. An ERROR_INVALID_PAGE or ERROR_CONNECTION error stores its string
 * argument in lastBadPageHtml, and other codes change nothing.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41034_TrackInfoMetadataListener implements MetadataTask.LoadListener {
   Audio41034_TrackInfoMetadataListener(Audio41034 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onLoaded(ShoutcastInfo info) {
      this.owner.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String response, int responseCode) {
      if(responseCode == MetadataTask.ERROR_INVALID_PAGE || responseCode == MetadataTask.ERROR_CONNECTION) {
         this.owner.lastBadPageHtml = response;
      }

   }

   final Audio41034 owner;
   final AudioItem item;
}
