package com.dalvitix.dev16.greekaudiobible;

/**
 * Passes Shoutcast info to the owner. Only error codes -3 and -1 are kept, as the message in
 * lastBadInfoUrl; other errors are ignored.
 */
final class Audio239655_DownloadListener implements MetadataTask.LoadListener {
    final Audio239655 owner;
    final AudioItem item;

    Audio239655_DownloadListener(Audio239655 owner, AudioItem item)
    {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info)
    {
      this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String errorMessage, int code)
    {
      if (code == MetadataTask.ERROR_INVALID_PAGE || code == MetadataTask.ERROR_CONNECTION) {
        this.owner.lastBadInfoUrl = errorMessage;
      }
    }
  }
