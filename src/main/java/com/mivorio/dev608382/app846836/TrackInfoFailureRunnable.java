/*
 * Closes the owner's track info progress dialog and shows a long toast saying the track info could
 * not be obtained.
 */
package com.mivorio.dev608382.app846836;

import android.widget.Toast;

final class TrackInfoFailureRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(Audio396114.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoFailureRunnable(Audio396114 owner)
    {
        this.owner = owner;
    }

    final Audio396114 owner;
}
