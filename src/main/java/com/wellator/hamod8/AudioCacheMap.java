/*
 * Keeps one CacheItem per URI in an access-ordered LinkedHashMap capped at capacity. Each lookup
 * or put marks an entry as recently used. Each insert past the cap evicts the eldest entry,
 * deleting a downloaded item's file and telling evictionListener. Status changes go to
 * statusListener. Public methods lock this instance, and save and load round-trip the items as one
 * JSON object keyed by URI.
 */
package com.wellator.hamod8;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by URI, at most capacity of them: the least recently used one is dropped first,
 * and its file deleted.
 */
public class AudioCacheMap {

    public interface EvictionListener {
        void onEvicted(String filter, String path, boolean itemDeleted);
    }

    /**
     * With capacity 0 every insert is evicted at once: after put the size is 1, which is above 0,
     * so removeEldestEntry drops the entry just added and track hands back an item the map no
     * longer holds.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public EvictionListener evictionListener;
    public AudioCacheApi.AudioCacheStatusListener statusListener;

    /**
     * Access order, the constructor's true, makes get move an entry to the tail, so isCached,
     * getItem and track count as use, while containsKey and iteration do not.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, EvictionListener evictionListener) {
        this.evictionListener = evictionListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each new key is inserted; with capacity 3, the fourth distinct URI
                // makes size 4 and evicts the least recently used one. Replacing an existing key's
                // value adds nothing and never evicts.
                if (size() <= capacity) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String filter, CacheItem item) {
        if (item.downloaded) {
            File file = new File(getDirectory(), item.fileName);
            // Only downloaded items own a file, and an undownloaded one is dropped with no
            // listener call. A file already gone counts as deleted, while File.delete fails on a
            // non-empty directory, which is then reported with itemDeleted false.
            boolean deleted = file.delete() || !file.exists();
            if (evictionListener != null) {
                evictionListener.onEvicted(filter, file.getPath(), deleted);
            }
        }
    }

    /**
     * The item of a URI, tracked from now on.
     */
    private CacheItem track(String filter) {
        // Uses get, not containsKey, so an existing item is also marked recently used; a new item
        // goes to the tail and may evict the eldest.
        CacheItem item = items.get(filter);
        if (item == null) {
            item = new CacheItem();
            items.put(filter, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String filter) {
        return items.containsKey(filter);
    }

    public synchronized boolean isCached(String filter) {
        CacheItem item = items.get(filter);
        return (item != null && item.downloaded);
    }

    public synchronized CacheItem getItem(String filter) {
        CacheItem item = items.get(filter);
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized void setStatus(String filter, CacheItem.Status status) {
        // A status for an unknown URI starts tracking it; the listener runs while this map's lock
        // is held.
        track(filter).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(filter, status);
        }
    }

    public synchronized void setProgressStatus(String filter, int progress, CacheItem.Status status) {
        track(filter).progress = progress;
        setStatus(filter, status);
    }

    public synchronized void setProgress(String filter, int progress) {
        track(filter).progress = progress;
    }

    public synchronized void setDownloaded(String filter, boolean downloaded) {
        track(filter).downloaded = downloaded;
    }

    public synchronized void setFileName(String filter, String fileName) {
        track(filter).fileName = fileName;
    }

    public synchronized String getFileName(String filter) {
        return getItem(filter).fileName;
    }

    /**
     * The path of the URI's file in the cache directory, or "" while it has no file name.
     */
    public synchronized String getFilePath(String filter) {
        String fileName = getFileName(filter);
        // An untracked URI takes the empty branch too, through the default file name of
        // CacheItem.empty().
        return (fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "");
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "hamod8/audio_cache").getPath();
    }

    /**
     * The URI's last path segment, numbered where a file in the directory, or another item, has
     * that name already: "a.mp3", then "a-1.mp3".
     */
    public synchronized String generateFileName(String fromUri) {
        // getLastPathSegment is null for a URI without a path, giving audio; characters other than
        // word characters, dots and hyphens become underscores, so "my song.mp3" gives
        // my_song.mp3.
        String name = Uri.parse(fromUri).getLastPathSegment();
        name = (name == null || name.length() == 0 ? "audio" : name.replaceAll("[^\\w.-]", "_"));
        // A leading dot is not an extension, so ".hidden" is numbered as .hidden-1, and a name
        // with no dot, such as audio, becomes audio-1.
        int dot = (name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length());
        String candidate = name;
        // Tries -1, -2 and so on until the name is free among the items and on disk; only the last
        // dot counts, so a.tar.gz becomes a.tar-1.gz.
        for (int i = 1; isFileNameUsed(candidate); i++) {
            candidate = name.substring(0, dot) + "-" + i + name.substring(dot);
        }
        return candidate;
    }

    private boolean isFileNameUsed(String fileName) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) {
                return true;
            }
        }
        return new File(getDirectory(), fileName).exists();
    }

    /**
     * Adds the other map's items; where both track a URI, the other map's item wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Locks this map, then other. putAll inserts in other's iteration order and may evict this
        // map's eldest items. Afterwards both maps hold the same CacheItem objects, so a setter on
        // one shows in the other.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Writes the items, as JSON, to the app's private file of that name.
     */
    synchronized void save(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("fileName", item.fileName)
                        .put("downloaded", item.downloaded)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        // The target changes only at finishWrite; failWrite discards the new data, so a failed
        // save leaves the previous contents readable.
        FileOutputStream out = file.startWrite();
        try {
            out.write(json.toString().getBytes("UTF-8"));
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }

    /**
     * Adds the items of the app's private file of that name, written by save.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    synchronized void load(Context context, String filename) throws IOException {
        byte[] data = new AtomicFile(context.getFileStreamPath(filename)).readFully();
        try {
            JSONObject json = new JSONObject(new String(data, "UTF-8"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.fileName = entry.getString("fileName");
                item.downloaded = entry.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                // Each put is an insert, so an item for a URI already held replaces it. Past
                // capacity the least recently used items are evicted, and a downloaded one loses
                // its file.
                items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
