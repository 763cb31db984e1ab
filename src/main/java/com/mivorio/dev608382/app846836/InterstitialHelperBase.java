package com.mivorio.dev608382.app846836;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An interstitial ad of one ad network. While an ad shows, playback is paused: the helper asks
 * AudioService to pause, and the pause receiver keeps the item that the service reports paused,
 * so that closing the ad resumes it.
 */
public abstract class InterstitialHelperBase {
    static Context audioContext;
    static boolean audioServiceExists;
    static AudioItem pausedAudioItem;
    static boolean listeningForPause;
    static LocalBroadcastManager broadcastManager;

    private static BroadcastReceiver pauseReceiver;

    /** Listens on broadcastManager for AudioService's PAUSED broadcast. */
    static void registerPauseReceiver() {
        unregisterPauseReceiver();
        pauseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (listeningForPause) {
                    pausedAudioItem = intent.getParcelableExtra(
                            "com.mivorio.dev608382.app846836.extra.AUDIO_ITEM");
                    listeningForPause = false;
                }
            }
        };
        final IntentFilter filter = new IntentFilter("com.mivorio.dev608382.app846836.broadcast.PAUSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(pauseReceiver, filter);
    }

    static void unregisterPauseReceiver() {
        if (pauseReceiver != null && broadcastManager != null) {
            broadcastManager.unregisterReceiver(pauseReceiver);
        }
        pauseReceiver = null;
    }

    protected abstract boolean initializeInterstitial(Activity activity);

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract int getAdNetwork();

    protected abstract void destroy();

    protected abstract boolean isSupported();

    protected abstract boolean isReady();

    protected void cleanup() {
    }

    protected void onInterstitialFailed() {
    }

    protected void onInterstitialClosed() {
    }
}
