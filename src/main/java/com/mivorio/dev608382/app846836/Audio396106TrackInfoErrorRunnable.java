/*
 * Ends a failed track-info fetch: it removes the owner's dialog 3 and shows a long toast, leaving
 * every track-info field unchanged.
 */
package com.mivorio.dev608382.app846836;

import android.widget.Toast;

final class Audio396106TrackInfoErrorRunnable
  implements Runnable
{
  final Audio396106 owner;

  Audio396106TrackInfoErrorRunnable(Audio396106 audio)
  {
    this.owner = audio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
