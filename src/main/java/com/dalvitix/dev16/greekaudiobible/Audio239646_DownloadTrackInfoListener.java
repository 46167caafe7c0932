/*
 * Passes a MetadataTask result for one AudioItem to the outer Audio239646: loaded ShoutcastInfo
 * goes to showTrackInfo, and invalid-page or connection errors store their response text in
 * lastBadHtml.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239646_DownloadTrackInfoListener implements MetadataTask.LoadListener {
   final Audio239646 outer;

   final AudioItem item;

   Audio239646_DownloadTrackInfoListener(Audio239646 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onLoaded(ShoutcastInfo info) {
      this.outer.showTrackInfo(this.item, info);
   }

   /**
    * Any other error code is ignored by this listener.
    */
   @Override
   public final void onError(String html, int code) {
      // keep the response text for these error codes
      if (code == MetadataTask.ERROR_INVALID_PAGE || code == MetadataTask.ERROR_CONNECTION) {
         this.outer.lastBadHtml = html;
      }

   }
}
