/*
 * Every save request runs on the IntentService worker thread. onStartCommand first makes the
 * service a foreground service, then onHandleIntent looks up the registered map by name,
 * serializes it over the private file and sends one SAVED or ERROR broadcast. write and
 * startForeground are static so that AudioCacheUpdater reuses both, using its own notification id.
 */
package com.SelraFen;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, off the main
 * thread, and broadcasts SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's id 2, so the two services do not share one notification.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService calls this at once, with an id of its own.
     */
    static void startForeground(Service service, int id) {
        // The builder is given the channel id "audio_cache" and a system sync icon.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces whatever the file held before.
        try(ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(map);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super queues the intent, so every start goes foreground first.
        startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.SelraFen.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // ERROR is also the result when no map is registered under the name.
        String result = "ERROR";
        if(null != map) {
            try {
                // An IOException skips the assignment below and leaves the result as ERROR.
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
            }
        }

        Intent broadcast = new Intent("com.SelraFen.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.SelraFen.extra.FILENAME", fileName);
        // Only FILENAME is carried back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
