/*
 * The item getters and setters have the same shape as AudioCacheMap's methods; downloads and
 * deletes return a boolean.
 */
package com.SelraFen;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache: its items, their downloads and deletes.
 */
public interface CacheController {
    boolean downloadItem(String key);

    /**
     * In the test host, autoPlayIntent is a PendingIntent for ACTION_VIEW of the source URI.
     */
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean isItemDownloaded(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    String getCacheDirectory();

    void setItemState(String key, CacheItem.CacheState state);

    void setItemStateAt(String key, int at, CacheItem.CacheState state);

    void setItemProgress(String key, int progress);

    void setItemFlag(String key, boolean downloaded);

    void setStateListener(StateListener listener);
}
