/*
 * Fills the owner screen's track-info fields for one item from its title and description alone,
 * with artist, album, year and shoutcast set to empty strings. It then removes dialog 3, clears
 * the fetch state, marks track info as showing and shows dialog 2.
 */
package com.mivorio.dev608382.app846836;

final class Audio396106TrackInfoEmptyRunnable
  implements Runnable
{
  final Audio396106 owner;
  final AudioItem item;

  Audio396106TrackInfoEmptyRunnable(Audio396106 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.dismissFetchState();
    // All fields are set before showDialog(2) at the end.
    this.owner.trackInfoTitle = this.item.title;
    // Empty strings overwrite whatever an earlier item left in these fields.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.populateTrackInfo();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
