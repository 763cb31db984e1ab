/*
 * Handles the tags read for one item of its owner: it closes dialog 3 and the fetch state, sets
 * the track-info fields, then shows dialog 2.
 */
package com.mivorio.dev608382.app846836;

final class Audio396107TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audio396107 owner;
  final AudioItem item;

  Audio396107TrackInfoLoadedCallback(Audio396107 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.dismissFetchState();
    this.owner.trackInfoTitle = this.item.title;
    // Artist, album and year come from the result; a null result, as AssetMetadataTask sends on a
    // read failure, blanks them.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.populateTrackInfo();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
