/*
 * Handles each request on the IntentService worker thread. It reads the track, its folder and the
 * sound type from the intent extras, copies the track's bytes into the public folder for that type
 * and records the copy in the media store. It then makes the new row the type's default sound and
 * sends the outcome's name as a local broadcast. The result begins as ERROR and changes to
 * RINGTONE_SET only once the default reads back non-null.
 */
package com.mivorio.dev608382.app846836;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the public ringtone, notification or alarm folder, where the system can read
 * it, and sets it as that type's default sound. It broadcasts RINGTONE_SET, or ERROR when the
 * track is a live stream or can't be copied or set.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Builds both the extra keys and the broadcast actions, so a success arrives as the action
     * PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.mivorio.dev608382.app846836.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the request is treated as a ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        // A null item or a live stream skips the copy altogether and goes straight to the ERROR
        // broadcast.
        if (item != null && !item.trackType.isLiveStream()) {
            try {
                final File file = copy(item, folder, type);
                final ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE,
                        URLConnection.guessContentTypeFromName(file.getName()));
                // Exactly one of these three flags is true for the three known types; any other
                // type value leaves all three false.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                final Uri uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                // A null uri means the row was not added, so the result stays ERROR and no default
                // is set.
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    // The system refuses a uri that its media store doesn't know as audio.
                    if (RingtoneManager.getActualDefaultRingtoneUri(this, type) != null) {
                        result = "RINGTONE_SET";
                    }
                }
            } catch (IOException | RuntimeException e) {
                // Any I/O or runtime failure in copying, inserting or setting the default ends in
                // the same ERROR broadcast.
                result = "ERROR";
            }
        }
        final Intent broadcast = new Intent(PREFIX + result);
        // Receivers whose filter lists the default category match only intents that carry it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** An asset is read under the playlist's folder, any other track from its uri. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Alarm goes to Alarms and notification to Notifications; every other type value falls
        // through to Ringtones.
        final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The return value is ignored; if the folder can't be made, opening the output throws and
        // the request reports ERROR.
        dir.mkdirs();
        // The file takes the last path segment of the uri, so ".../music/evening.mp3" becomes
        // evening.mp3, and an earlier file of that name is overwritten.
        final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        final InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        // The nested finally blocks close the output and then the input even when a read or write
        // throws.
        try {
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                // Copies 8 KiB at a time until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }
}
