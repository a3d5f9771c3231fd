/*
 * An IntentService that handles one load request at a time on its worker thread. read deserializes
 * the map, and onHandleIntent registers any non-null result with AudioCacheService. Whatever the
 * outcome, onHandleIntent then sends exactly one local broadcast whose action suffix names that
 * outcome. read is static and package-visible, so AudioCacheUpdater reuses it to load a file
 * before changing it.
 */
package com.SelraFen;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the app's private file FILENAME into a map off the main thread, registers it with
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR. Every result carries
 * FILENAME and the MERGE_AND_DELETE it was started with.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Returns null when the app has no private file of that name.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
        // getFileStreamPath resolves the name inside the app's private files directory, the same
        // place AudioCacheSaver.write opens with openFileOutput.
        File file = context.getFileStreamPath(fileName);
        // A missing file, or a directory with that name, gives null instead of an exception, which
        // onHandleIntent reports as FILE_NOT_FOUND.
        if(!file.isFile()) {
            return null;
        }
        try(ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // The cast throws ClassCastException when the stream holds another type, and
            // onHandleIntent reports that as ERROR; try-with-resources closes the stream either
            // way.
            return (AudioCacheMap) in.readObject();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.SelraFen.extra.FILENAME");
        // Starting from FILE_NOT_FOUND means a null from read keeps that outcome without a branch
        // of its own.
        String result = "FILE_NOT_FOUND";
        try {
            AudioCacheMap map = read(this, fileName);
            if(null != map) {
                // The map is registered before the broadcast below is sent.
                AudioCacheService.putCache(fileName, map);
                result = "LOADED";
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.SelraFen.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.SelraFen.extra.FILENAME", fileName);
        // The flag is passed through unchanged, false when absent, so the receiver of the result
        // knows whether this load was started as a merge.
        broadcast.putExtra("com.SelraFen.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.SelraFen.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
