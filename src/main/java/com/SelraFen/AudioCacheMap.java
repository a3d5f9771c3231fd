/*
 * Setters go through entry(), so they create a default CacheItem for an unknown key, while getters
 * return defaults without adding one. setFlag is the only way into the size limit: it stamps a
 * strictly increasing downloadedAt, then keepUnderLimit deletes files oldest first. stateListener
 * is called from setState and deleteListener from keepUnderLimit, both while the map's lock is
 * held and on whichever thread made the change.
 */
package com.SelraFen;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one cache file, keyed by source URI. The service uses it on the main thread and
 * the saver, loader and updater on their own threads, so every access holds its lock. It is
 * written to and read from its file with Java serialization; the listeners are left out.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A zero-byte limit and no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    transient StateListener stateListener;
    transient DeleteListener deleteListener;

    private final long maxSizeInBytes;
    /**
     * A plain HashMap: every read and write of it goes through a synchronized method or a block on
     * this.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    private long lastFlagTime;

    public AudioCacheMap(int maxSizeInMB, DeleteListener deleteListener) {
        // The 1024L factors make the product long, so large sizes do not overflow int arithmetic;
        // 1 MB gives 1048576 bytes.
        this.maxSizeInBytes = maxSizeInMB * 1024L * 1024L;
        this.deleteListener = deleteListener;
    }

    /**
     * Not synchronized itself; every caller already holds the map's lock.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if(null == item) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return null != item && item.downloaded;
    }

    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives "" instead of null, so getFileName can call substring on it.
        return null != item ? item.path : "";
    }

    /**
     * The part of the path after its last separator.
     */
    String getFileName(String key) {
        String path = getPath(key);
        // lastIndexOf gives -1 when there is no separator, and +1 then keeps the whole string; an
        // unknown key gives "".
        return path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The default item is not stored, so changes made to it never reach the map.
        return null != item ? item : CacheItem.empty();
    }

    synchronized void setState(String key, CacheItem.CacheState state) {
        entry(key).state = state;
        if(null != stateListener) {
            // The listener runs under the map's lock, so a listener that blocks also blocks every
            // other call on this map.
            stateListener.onStateChanged(key, state);
        }
    }

    synchronized void setStateAt(String key, int at, CacheItem.CacheState state) {
        // Java locks are reentrant, so setState can take the lock this method already holds.
        entry(key).at = at;
        setState(key, state);
    }

    synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    /**
     * Setting the flag may take the downloaded files past the size limit: the files of the items
     * flagged longest ago, never this one, are then deleted until the rest fit.
     */
    synchronized void setFlag(String key, boolean downloaded) {
        CacheItem item = entry(key);
        item.downloaded = downloaded;
        if(downloaded) {
            // max with lastFlagTime + 1 keeps the stamps strictly increasing even within one
            // millisecond or after the clock steps back. Two flags at time 1000 get 1000 and 1001,
            // so the newest item always sorts last.
            lastFlagTime = Math.max(System.currentTimeMillis(), lastFlagTime + 1);
            item.downloadedAt = lastFlagTime;
            keepUnderLimit();
        }
    }

    /**
     * Called only from setFlag, with the lock held.
     */
    private void keepUnderLimit() {
        long size = 0;
        List<Map.Entry<String, CacheItem>> oldestFirst = new ArrayList<>();
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if(entry.getValue().downloaded) {
                // File.length returns 0 for a missing file, so a flagged item whose file is gone
                // adds nothing to the total.
                size += new File(entry.getValue().path).length();
                oldestFirst.add(entry);
            }
        }
        // Ascending by stamp, so the oldest flag comes first.
        oldestFirst.sort((a, b) -> Long.compare(a.getValue().downloadedAt, b.getValue().downloadedAt));
        // The last one is the item just flagged.
        for(int i = 0; i < oldestFirst.size() - 1 && size > maxSizeInBytes; i++) {
            CacheItem item = oldestFirst.get(i).getValue();
            File file = new File(item.path);
            long length = file.length();
            // When the delete fails, size stays as it was and the item stays flagged, so the loop
            // moves on to the next older file.
            boolean success = file.delete();
            if(success) {
                size -= length;
                // Only the flag is cleared; the path and state stay on the item.
                item.downloaded = false;
            }
            if(null != deleteListener) {
                // Reported for every attempt, successful or not.
                deleteListener.onDeleteResult(oldestFirst.get(i).getKey(), item.path, success);
            }
        }
    }

    /**
     * A folder under the external storage, as the map has no Context.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A path in getDirectory named from the URI's last segment, with a number added where a file
     * holds that name already.
     */
    String createSavePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if(null == name || name.isEmpty()) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 splits "song.mp3" into "song" and ".mp3", so the next free name is "song-1.mp3".
        // A name such as ".mp3" keeps its whole text as the base and has no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Only files already on disk count as taken.
        for(int n = 1; file.exists(); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getPath();
    }

    /**
     * Other's entries are copied in and replace this map's for the same key.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized(other) {
            // The copy is made under other's lock, which is released before this map's lock is
            // taken. Both locks are therefore never held at once, so two maps merging into each
            // other cannot deadlock. The copy shares the CacheItem objects themselves.
            copy = new HashMap<>(other.items);
        }
        synchronized(this) {
            items.putAll(copy);
        }
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        // Synchronized so items cannot change while it is serialized; the transient listeners are
        // skipped.
        out.defaultWriteObject();
    }
}
