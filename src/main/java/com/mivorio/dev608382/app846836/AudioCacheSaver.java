/*
 * onStartCommand puts the service in the foreground before IntentService queues the intent.
 * onHandleIntent then looks the map up by name, saves it with a fresh CancelFlag held in
 * activeTask and broadcasts the outcome locally. onDestroy cancels a save still running through
 * that flag.
 */
package com.mivorio.dev608382.app846836;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered with AudioCacheService under FILENAME on a worker thread and reports
 * SAVED, CANCELLED or ERROR with the request's extras. It is started with
 * startForegroundService, so on Android 8.0 and later it enters the foreground itself, with the
 * notification channel AudioCacheService creates.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent sets it on the
     * worker thread.
     */
    private volatile CancellableOperation activeTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only from Android 8.0 must a service started with startForegroundService call
        // startForeground soon after it starts, or the system stops the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        CancellableOperation task = activeTask;
        if (task != null) {
            task.cancel();
        }
        // Removes the notification together with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // ERROR stays the outcome when no map is registered under the name or when save throws.
        String outcome = "ERROR";
        String filename = intent.getStringExtra("com.mivorio.dev608382.app846836.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            CancellableOperation task = new CancelFlag();
            activeTask = task;
            try {
                cache.save(this, filename, task);
                // A cancelled save returns before the rename, so CANCELLED means the old file is
                // left as it was.
                outcome = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            activeTask = null;
        }

        Intent broadcast = new Intent("com.mivorio.dev608382.app846836.AudioCacheSaver.broadcast." + outcome);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get back the request's own extras, FILENAME included, so they can tell which
        // file the report is for.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
