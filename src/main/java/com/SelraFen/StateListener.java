/*
 * AudioCacheMap.setState calls it on the changing thread while the map's lock is held.
 */
package com.SelraFen;

/**
 * Told of every state change of a cache item.
 */
public interface StateListener {
    void onStateChanged(String key, CacheItem.CacheState state);
}
