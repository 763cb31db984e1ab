/*
 * Marks one entry of an audio cache map as downloaded and saves the map, working on the
 * IntentService worker thread. It reports the outcome to local receivers as a SAVED, CANCELLED or
 * ERROR broadcast that carries the request's extras. On Android O and later, onStartCommand shows
 * a low-importance foreground notification for each start, and it is removed when onHandleIntent
 * finishes or the service is destroyed. The running load or save is kept in activeTask so that a
 * CANCEL intent, seen first on the main thread in onStartCommand, can flag it and stop the
 * service.
 */
package com.mivorio.dev608382.app846836;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * The same id names the channel created in onCreate and the notification built in
     * onStartCommand, so both must keep this value.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * Volatile because the worker thread writes it in onHandleIntent while the main thread reads
     * and cancels it in onStartCommand and onDestroy.
     */
    private volatile CancellableOperation activeTask;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Set only after startForeground runs, so the stopForeground calls guarded by it are skipped
     * when no notification was shown.
     */
    private boolean isForeground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The request's extras are copied so a receiver can tell which request the result belongs to.
     */
    private void broadcastCancelled(Intent parent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev608382.app846836.AudioCacheUpdater.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (parent != null)
            intent.putExtras(parent.getExtras());

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent parent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev608382.app846836.AudioCacheUpdater.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (parent != null)
            intent.putExtras(parent.getExtras());

        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, because every broadcast path uses it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from O; onStartCommand also posts its notification only
        // from O, so older versions need no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(AudioCacheUpdater.channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling here lets a running load or save stop when the service is torn down, for
        // example after stopSelf from a CANCEL.
        if (activeTask != null) {
            activeTask.cancel();
            activeTask = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The label lets each finished outcome leave the nested checks. Falling through instead
        // reaches the broadcastError call at the end of this branch.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev608382.app846836.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev608382.app846836.extra.AUDIO_CACHE_FILENAME");

                if (filename != null && filename.length() > 0) {
                    String key = intent.getStringExtra("com.mivorio.dev608382.app846836.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String path = intent.getStringExtra("com.mivorio.dev608382.app846836.extra.PATH");
                        if (path != null && path.length() > 0) {
                            AudioCacheMap cache = new AudioCacheMap();

                            // Kept in a field so a CANCEL handled in onStartCommand on the main
                            // thread can flag this load. The local copy outlives onDestroy's reset
                            // of the field.
                            CancellableOperation task = activeTask = new CancelFlag();

                            try {
                                // A FileNotFoundException is treated as an empty cache, so the
                                // code goes on to add the entry and save, which writes a new file.
                                cache.load(this, filename, task);

                                // A cancelled load broadcasts CANCELLED and skips the save, so a
                                // partly loaded map is never written.
                                if (task.isCancelled()) {
                                    broadcastCancelled(intent);
                                    activeTask = null;
                                    break handling;
                                }

                                activeTask = null;
                            } catch (FileNotFoundException e) {
                                // Ignore - this just means the cache wasn't found, which is ok.
                            } catch (IOException e) {
                                e.printStackTrace();
                                broadcastError(intent);
                                activeTask = null;
                                break handling;
                            }

                            // The key gets its path, its downloaded flag and its DOWNLOADED
                            // status, in that order, before the map is saved.
                            cache.setPath(key, path);
                            cache.setDownloaded(key, true);
                            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                            if (filename != null && filename.length() > 0) {
                                task = activeTask = new CancelFlag();

                                try {
                                    // If this throws IOException, the stack trace is printed and
                                    // control falls through to broadcastError.
                                    cache.save(this, filename, task);

                                    // A cancelled save broadcasts CANCELLED, and no SAVED
                                    // broadcast is sent.
                                    if (task.isCancelled()) {
                                        broadcastCancelled(intent);
                                        break handling;
                                    } else
                                        activeTask = null;

                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction("com.mivorio.dev608382.app846836.AudioCacheUpdater.broadcast.SAVED");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                    if (intent != null)
                                        broadcastIntent.putExtras(intent.getExtras());

                                    localBroadcastManager.sendBroadcast(broadcastIntent);
                                    break handling;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // Reached when the filename, key or path extra is missing or empty, or when the
                // save threw an IOException.
                broadcastError(intent);
            }  else if ("com.mivorio.dev608382.app846836.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // do nothing
            }
        }

        // Each request ends by leaving the foreground, so the notification shown in onStartCommand
        // goes away once the work is done.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs for every start, including CANCEL, so each queued request shows the
            // notification before the worker thread reaches it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                isForeground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            if (action != null) {
                // CANCEL is handled here because the worker thread may be busy with the current
                // request. The queued copy reaches onHandleIntent later and does nothing there.
                if (action.equals("com.mivorio.dev608382.app846836.AudioCacheUpdater.action.CANCEL")) {
                    if (activeTask != null)
                        activeTask.cancel();

                    stopForeground(true);
                    isForeground = false;

                    stopSelf();
                }
            }
        }

        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
