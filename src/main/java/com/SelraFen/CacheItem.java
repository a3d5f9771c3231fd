/*
 * A plain serializable record whose package-private fields are written by AudioCacheMap. Its
 * defaults (empty path, READY, zero progress and position, not downloaded) are also what empty()
 * gives for an unknown key.
 */
package com.SelraFen;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap. Its fields are changed only through the map, under its lock.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    CacheState state = CacheState.READY;
    int progress;
    int at;
    boolean downloaded;
    /**
     * When the downloaded flag was last set. The size limit deletes the lowest first.
     */
    long downloadedAt;

    /**
     * A new instance on every call, never shared.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
