package com.mivorio.dev608382.app846836;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlist a screen hands over, and reports its state to the screens.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }
}
