package com.mivorio.dev608382.app846836;

import android.widget.Toast;

final class Audio396107$19
  implements Runnable
{
  final Audio396107 this$0;

  Audio396107$19(Audio396107 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
