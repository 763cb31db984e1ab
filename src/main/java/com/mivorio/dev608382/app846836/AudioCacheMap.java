package com.mivorio.dev608382.app846836;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache entries keyed by uri, read from and written to a named file in the app's private files.
 * The main thread, the helper services' workers and the screens' sync tasks all use a map, so
 * every access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Directory of the downloaded audio, set by AudioCacheService when it is created. */
    static String directory = "";

    DeleteListener deleteListener;
    AudioCacheControl.StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized void setProgress(String uri, int percent) {
        entry(uri).progress = percent;
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        synchronized (this) {
            entry(uri).status = status;
        }
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.CacheStatus.NONE : item.status;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    /** The entry's file in the cache directory, or "" when it has none. */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(directory, item.fileName).getPath();
    }

    public synchronized void setPath(String uri, String path) {
        entry(uri).fileName = new File(path).getName();
    }

    /** A file name of its own for each uri, keeping the name and extension the uri gives. */
    public String createPath(String uri) {
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(directory, name).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Takes in other's entries; on a clash other's entry wins, and a file of the replaced entry
     * that no entry uses any more is deleted.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new HashMap<String, CacheItem>(other.items);
        }
        List<String[]> orphans = new ArrayList<String[]>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : others.entrySet()) {
                CacheItem replaced = items.put(e.getKey(), e.getValue());
                if (replaced != null && replaced.fileName.length() > 0
                        && !replaced.fileName.equals(e.getValue().fileName)) {
                    orphans.add(new String[] { e.getKey(), new File(directory, replaced.fileName).getPath() });
                }
            }
        }
        for (String[] orphan : orphans) {
            File file = new File(orphan[1]);
            if (file.exists()) {
                boolean success = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(orphan[0], orphan[1], success);
                }
            }
        }
    }

    /** A missing file throws FileNotFoundException; a cancel leaves the entries read so far. */
    public void load(Context context, String filename, CancellableOperation operation) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            int count = in.readInt();
            for (int i = 0; i < count && !operation.isCancelled(); i++) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                synchronized (this) {
                    items.put(uri, item);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache file " + filename, e);
        } finally {
            in.close();
        }
    }

    /** Writes beside the file and renames it, so a cancel leaves the old file intact. */
    public void save(Context context, String filename, CancellableOperation operation) throws IOException {
        File target = context.getFileStreamPath(filename);
        File temp = new File(target.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(temp.getName(), Context.MODE_PRIVATE)));
        try {
            synchronized (this) {
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    if (operation.isCancelled()) {
                        return;
                    }
                    CacheItem item = e.getValue();
                    out.writeUTF(e.getKey());
                    out.writeUTF(item.fileName);
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.status.name());
                    out.writeInt(item.progress);
                }
            }
            out.close();
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
        } finally {
            out.close();
            temp.delete();
        }
    }
}
