package com.mivorio.dev608382.app846836;

final class Audio396107$17
  implements TrackInfoCallback
{
  final Audio396107 this$0;
  final AudioItem val$item;

  Audio396107$17(Audio396107 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.dismissFetchState();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The shoutcast field is always cleared, so nothing from an earlier item is shown.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.populateTrackInfo();
    this.this$0.showingTrackInfo = true;
    // The fields are filled before this call so they are in place when dialog 2 is shown.
    this.this$0.showDialog(2);
  }
}
