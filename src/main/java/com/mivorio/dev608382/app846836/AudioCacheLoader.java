package com.mivorio.dev608382.app846836;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map of the file named by FILENAME on a worker thread, registers it with
 * AudioCacheService under that name and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. Each
 * report carries the request's extras, MERGE_AND_DELETE included.
 */
public class AudioCacheLoader extends IntentService {
    private volatile CancellableOperation activeTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        CancellableOperation task = activeTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String outcome;
        String filename = intent.getStringExtra("com.mivorio.dev608382.app846836.extra.FILENAME");
        CancellableOperation task = new CancelFlag();
        activeTask = task;
        try {
            AudioCacheMap cache = new AudioCacheMap();
            cache.load(this, filename, task);
            if (task.isCancelled()) {
                outcome = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, cache);
                outcome = "LOADED";
            }
        } catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            outcome = "ERROR";
        }
        activeTask = null;

        Intent broadcast = new Intent("com.mivorio.dev608382.app846836.AudioCacheLoader.broadcast." + outcome);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
