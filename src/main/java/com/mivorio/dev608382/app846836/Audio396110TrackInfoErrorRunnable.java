/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev608382.app846836;

import android.widget.Toast;

final class Audio396110TrackInfoErrorRunnable implements Runnable {
    final Audio396110 owner;

    Audio396110TrackInfoErrorRunnable(Audio396110 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
