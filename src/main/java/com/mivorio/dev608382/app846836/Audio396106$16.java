package com.mivorio.dev608382.app846836;

/**
 * Listener for one item's metadata fetch; a result is passed on to the enclosing activity along
 * with the item it was requested for.
 */
final class Audio396106$16
  implements MetadataFetchTask.ResultListener
{
  final Audio396106 this$0;
  final AudioItem val$item;

  Audio396106$16(Audio396106 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onResult(TrackMetadata result)
  {
    this.this$0.showTrackInfo(this.val$item, result);
  }

  @Override
  public final void onError(String content, int errorCode)
  {
    // Only the error codes -3 and -1 keep the returned content
    if ((errorCode != -3) && (errorCode != -1))
      return;
    this.this$0.lastBadHtml = content;
  }
}
