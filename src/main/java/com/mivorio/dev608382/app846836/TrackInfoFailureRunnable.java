package com.mivorio.dev608382.app846836;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of track details.
 */
final class TrackInfoFailureRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    TrackInfoFailureRunnable(Audio396114 owner)
    {
        this.owner = owner;
    }

    final Audio396114 owner;
}
