/*
 * Handles one update per intent on its worker thread, after onStartCommand has made it a
 * foreground service with notification id 2. The three setters run before the write, so the stored
 * file shows the item at PATH as downloaded. When the map is the registered one, the service's own
 * map changes too, and its listeners are called on this worker thread.
 */
package com.SelraFen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY is flagged
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (registered, else read from its file,
 * else new) and that file is written. It broadcasts SAVED or ERROR with the extras it was given.
 * It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.SelraFen.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.SelraFen.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if(null == map) {
                // read throws for a file it cannot deserialize; then nothing is written and ERROR
                // is sent.
                map = AudioCacheLoader.read(this, fileName);
            }
            if(null == map) {
                // This fallback map has no delete listener, so files the size limit deletes here
                // go unreported.
                map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            }
            map.setPath(key, intent.getStringExtra("com.SelraFen.extra.PATH"));
            // setFlag can delete older downloaded files from disk before the map is written.
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.SelraFen.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, including KEY and PATH.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
