package com.mivorio.dev608382.app846836;

/**
 * Listener for one item's metadata fetch; a result is passed on to the owner activity along
 * with the item it was requested for.
 */
final class Audio396107TrackInfoResultListener
  implements MetadataFetchTask.ResultListener
{
  final Audio396107 owner;
  final AudioItem item;

  Audio396107TrackInfoResultListener(Audio396107 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata result)
  {
    this.owner.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String uri, int errorCode)
  {
    // Only the error codes -3 and -1 keep the uri
    if ((errorCode != -3) && (errorCode != -1))
      return;
    this.owner.lastBadHtml = uri;
  }
}
