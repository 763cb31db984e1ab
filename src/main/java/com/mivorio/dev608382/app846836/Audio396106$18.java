package com.mivorio.dev608382.app846836;

final class Audio396106$18
  implements Runnable
{
  final Audio396106 this$0;
  final AudioItem val$item;

  Audio396106$18(Audio396106 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.dismissFetchState();
    // All fields are set before showDialog(2) at the end.
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.populateTrackInfo();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
