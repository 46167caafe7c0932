package com.dalvitix.dev16.greekaudiobible;

/**
 * Forwards loaded metadata to the activity and keeps the response text for two error codes.
 */
final class Audio239658$16
  implements MetadataTask.LoadListener
{
  final Audio239658 outer;
  final AudioItem item;

  Audio239658$16(Audio239658 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata2 meta)
  {
    Audio239658.access$2900(this.outer, this.item, meta);
  }

  @Override
  public final void onLoadError(String result, int error)
  {
    // Codes -3 and -1 keep the failing response text; any other code is ignored.
    if (error == -3) {
      outer.lastBadHtml = result;
    }
    else if (error == -1) {
      outer.lastBadHtml = result;
    }
  }
}
