/*
 * Runs an Android service that keeps one active AudioCacheMap of audio items keyed by source URI,
 * tied to a cache file name, and drives separate downloader, saver, loader and updater services,
 * reacting to their local-broadcast results and sending its own status broadcasts. A download
 * marks its item QUEUED and goes to FileDownloader tagged with currentFileName. It is then tracked
 * in pendingUris and the activeDownloads counter, which keeps the service in the foreground until
 * the tracked downloads report back. Maps pass between this service and the saver and loader
 * through a static registry keyed by file name, since their intents carry only the name. Item
 * state changes stamp lastChangeTime, a confirmed save sets lastSaveTime, and the cache is written
 * again only when the first is later. Receivers are registered in onCreate and removed in
 * onDestroy, which then saves the active map if it changed.
 */
package com.SelraFen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients receive a ServiceBinder wrapping this instance, and started clients send actions
 * handled in onStartCommand. All state below is per instance except cacheRegistry, which is static
 * and shared by every instance in the process.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Size limit handed to every AudioCacheMap this class constructs and reported by
     * getMaxCacheSize; what it limits is decided inside the map.
     */
    private static final int MAX_CACHE_SIZE_IN_MB = 1024;

    /**
     * Maps keyed by cache file name. Stays null until the first putCache call with a non-empty
     * name, so readers check for null. The saver intent carries only a file name, which is why
     * startSaving registers the map here before starting the saver, and the LOADED handler looks
     * maps up here by name.
     */
    private static Map<String,AudioCacheMap> cacheRegistry = null;

    /**
     * Time of the last item state change, merge or load, from System.currentTimeMillis. Both this
     * and lastSaveTime start at 0, so a new service is not stale until its first change.
     */
    private long lastChangeTime;
    /**
     * Set only when a SAVED result matches savingFileName, to the time that save was started.
     */
    private long lastSaveTime;
    /**
     * Time the current save was started. Copying this, not the finish time, into lastSaveTime
     * keeps changes made during a save counted: save starts at 1000, an item changes at 1100,
     * SAVED arrives at 1300, lastSaveTime becomes 1000, and 1100 > 1000 still marks the cache
     * stale.
     */
    private long saveStartTime;

    /**
     * Cache file name the active map belongs to, empty when there is none. It is the fallback name
     * for SAVE_CACHE and LOAD_CACHE, the tag put on each download intent, and the test for whether
     * a downloader result belongs to the active map.
     */
    String currentFileName = "";
    /**
     * Name to load once the running save ends. The saver receiver loads it after SAVED, CANCELLED
     * or ERROR and then clears it, and startLoading clears it when it loads that same name
     * directly.
     */
    private String queuedFileName = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The four receivers are created and registered in onCreate only while null, and unregistered
     * and set back to null in onDestroy, so each is registered at most once per instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name the saver is working on, empty when idle. startSaving refuses to start the same name
     * again while it is set, and saver results are acted on only when their FILENAME equals it.
     */
    private String savingFileName;
    /**
     * Name the loader is working on, empty when idle. It stops startLoading from repeating the
     * same name and filters the CANCELLED, FILE_NOT_FOUND and ERROR results.
     */
    private String loadingFileName;
    /**
     * URIs whose started download this service is still waiting to hear about. Created lazily as
     * an ArraySet and set back to null once emptied, so every reader goes through a null check or
     * isPending.
     */
    private Set<String> pendingUris;
    LocalBroadcastManager broadcastManager;
    /**
     * Number of foreground holds taken by startDownloadForeground. The end of a tracked download
     * gives one back, and so does a download call that started nothing. The value is clamped at 0,
     * and reaching 0 saves a stale cache and leaves the foreground.
     */
    private int activeDownloads = 0;

    /**
     * Given to every map this service owns or adopts. A successful map delete becomes a DELETED
     * broadcast with the key and path; a failure becomes an ERROR broadcast carrying the key and a
     * message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if(success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map built by the field initialisers. onCreate replaces it only if it is null or the
     * AudioCacheMap.EMPTY instance, and then attaches itemStateListener, which this initialiser
     * does not do.
     */
    AudioCacheMap cache = new AudioCacheMap(MAX_CACHE_SIZE_IN_MB, deleteListener);

    /**
     * Optional outside observer set through setStateListener; null means none.
     */
    private StateListener stateListener;

    /**
     * Attached to the active map as its stateListener, so item state changes reported by the map
     * run through here.
     */
    private StateListener itemStateListener = new StateListener() {
        @Override
        public void onStateChanged(String key, CacheItem.CacheState state) {
            // This stamp is what makes isCacheStale true, so the next saveCurrent writes the map;
            // without it, item changes would never trigger a save.
            lastChangeTime = System.currentTimeMillis();

            // Send a broadcast notifying status changed
            Intent i = new Intent();
            i.setAction("com.SelraFen.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // STATUS carries the enum constant name, for example DOWNLOADING, and FILE carries the
            // item key, not a cache file name.
            i.putExtra("com.SelraFen.extra.STATUS", state.name());
            i.putExtra("com.SelraFen.extra.FILE", key);
            broadcastManager.sendBroadcast(i);

            if(null != stateListener) {
                stateListener.onStateChanged(key, state);
            }
        }
    };

    static int getMaxCacheSize() { return MAX_CACHE_SIZE_IN_MB; }

    /**
     * Registers a map under a cache file name, or removes the entry when cache is null. Null or
     * empty names are ignored. The registry is created on first use, so a removal before any
     * registration just creates an empty registry.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if(null != fileName && fileName.length() > 0) {
            if(null == cacheRegistry) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if(null != cacheRegistry) {
                if(null != cache) {
                    cacheRegistry.put(fileName, cache);
                }
                else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;

        if(null != fileName && fileName.length() > 0) {
            if(null != cacheRegistry) {
                cache = cacheRegistry.get(fileName);
            }
        }

        return cache;
    }

    /**
     * Reads the flag that markNotFound stores for this name, giving false when it was never set.
     * An empty name returns false without touching preferences.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean res = false;

        if(fileName.length() > 0) {
            // These are private preferences that persist across restarts, with one
            // boolean per name stored under "notfound_" plus the file name.
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (null != settings) {
                res = settings.getBoolean("notfound_" + fileName, false);
            }
        }

        return res;
    }

    /**
     * Sets the flag read by isNotFound. apply() writes to disk asynchronously, but the in-memory
     * preferences hold the value at once. Null or empty names are ignored, and no method in this
     * class sets the flag back to false.
     */
    private static void markNotFound(Context context, String fileName) {
        if(null != fileName && fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(null != settings) {
                SharedPreferences.Editor editor = settings.edit();
                if(null != editor) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the active map under currentFileName only when it changed since the last confirmed
     * save. startSaving then also skips an empty name or a save of that name that is already
     * running.
     */
    private void saveCurrent() {
        if(isCacheStale()) {
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Reports a finished download: FROM_URI is the item key and TO_PATH the local file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.SelraFen.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.SelraFen.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.SelraFen.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Same extras as broadcastDownloaded, sent after a delete; FROM_URI is the item key and
     * TO_PATH the path that was removed.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.SelraFen.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.SelraFen.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.SelraFen.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent once a loaded cache file has become the active map or been merged into it; FILENAME is
     * that cache file name.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.SelraFen.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.SelraFen.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent instead of starting a download when the key is cached and its file still exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.SelraFen.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.SelraFen.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.SelraFen.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for both saver and loader cancellations; FILENAME is a cache file name, not an item
     * key.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.SelraFen.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.SelraFen.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.SelraFen.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.SelraFen.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Error tied to one item: FILE is the key and ERROR_MESSAGE a readable message.
     */
    final void broadcastErrorMessage(String key, String error) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.SelraFen.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.SelraFen.extra.ERROR_MESSAGE", error);
        broadcast.putExtra("com.SelraFen.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Example: lastChangeTime 1500 and lastSaveTime 1000 gives true. After a save started at 1600
     * is confirmed, 1500 > 1600 is false.
     */
    private boolean isCacheStale() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Each call adds one hold and posts the notification under audio_download_notification, the
     * same id used for progress updates. Every hold must be given back through the decrement
     * paths, or the service stays in the foreground.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and reused. The PROGRESS handler sets text and progress on this same builder, so
     * later notifications keep those values unless they are overwritten, as download() does with
     * an empty content text. The audio_cache channel it names is created in onCreate on API 26 and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

    /**
     * Adding a URI that is already present leaves the set unchanged, so a DOWNLOADING result after
     * download() does not track it twice.
     */
    private void addPending(String fromUri)
    {
        if(null == pendingUris) {
            pendingUris = new ArraySet<>();
        }

        pendingUris.add(fromUri);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String fromUri)
    {
        boolean res = false;

        if(null != pendingUris && null != fromUri) {
            res = pendingUris.contains(fromUri);
        }

        return res;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is returned on every bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts and receivers in this class use this in-process manager, so results
        // travel only within the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // API 26 and later need the channel to exist before a notification with the audio_cache id
        // is posted. It is created with low importance, hidden on the lock screen, and with no
        // badge, lights or vibration. Re-creating an existing channel keeps the settings the user
        // chose.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The listener is attached after any replacement, so changes to whichever map ends up
        // active stamp lastChangeTime and are broadcast.
        if(null == cache || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(MAX_CACHE_SIZE_IN_MB, deleteListener);
        }
        cache.stateListener = itemStateListener;

        // Downloader results are DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, all
        // handled by FileDownloaderReceiver.
        if(null == downloaderReceiver) {
            IntentFilter filter = new IntentFilter("com.SelraFen.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.SelraFen.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.SelraFen.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.SelraFen.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.SelraFen.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(null != downloaderReceiver) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.SelraFen.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.SelraFen.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.SelraFen.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new saver receiver starts with no save in progress.
                savingFileName = "";
            }
        }

        if(null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.SelraFen.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.SelraFen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.SelraFen.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.SelraFen.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // Results of AudioCacheUpdater, which this service starts for downloads tagged with a
        // different cache file.
        if(null == updaterReceiver) {
            IntentFilter filter = new IntentFilter("com.SelraFen.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.SelraFen.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.SelraFen.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(null != updaterReceiver) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all of them had unbound.
        return true;
    }

    /**
     * Receivers are removed first, then the active map is saved if stale, then the map is
     * detached. The save starts after the saver receiver is gone, so its result is not handled by
     * this instance. The putCache call inside startSaving keeps the map reachable through the
     * registry after cache is set to null.
     */
    @Override
    public void onDestroy() {
        if(null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if(null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if(null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();

        if(null != cache) {
            // Detaching keeps a map left in the registry from calling back into this destroyed
            // service.
            cache.stateListener = null;
            cache.deleteListener = null;
        }

        // The public accessors and the download and delete methods check cache for null, so calls
        // after this return empty results or do nothing.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action. START needs nothing more, because starting the service
     * already ran onCreate; SET_ITEM and unknown actions do nothing. START_NOT_STICKY means the
     * system does not recreate the service after killing it unless more start requests are
     * pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if(action.equals("com.SelraFen.AudioCache.action.START")) {
            // Service started properly
        }
        else if(action.equals("com.SelraFen.AudioCache.action.SAVE_CACHE")) {
            // Execute cache saver
            String fileName = intent.getStringExtra("com.SelraFen.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName. If both are empty,
            // startSaving receives an empty name and does nothing.
            if((null == fileName || fileName.length() == 0) && null != currentFileName && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED false the map is always saved. With true it is saved only when
            // isCacheStale; for example, lastChangeTime 900 with lastSaveTime 1000 skips the save.
            if(!intent.getBooleanExtra("com.SelraFen.extra.ONLY_IF_CHANGED", false) || isCacheStale()) {
                saveCacheFile(fileName);
            }
        }
        else if(action.equals("com.SelraFen.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.SelraFen.extra.FILENAME");
            // Same fallback as SAVE_CACHE; startLoading ignores an empty result.
            if((null == fileName || fileName.length() == 0) && null != currentFileName && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            this.startLoading(fileName);
        }
        else if(action.equals("com.SelraFen.AudioCache.action.SET_ITEM")) {

        }
        else if(action.equals("com.SelraFen.AudioCache.action.DOWNLOAD")) {
            // Execute file downloader

            download(
                    intent.getStringExtra("com.SelraFen.extra.FROM_URI"),
                    intent.getBooleanExtra("com.SelraFen.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.SelraFen.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.SelraFen.extra.AUTOPLAY_INTENT")
            );
        }
        else if(action.equals("com.SelraFen.AudioCache.action.DELETE")) {
            // Execute file deleter

            deleteItem(intent.getStringExtra("com.SelraFen.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Returns an empty string when there is no active map, as after onDestroy.
     */
    public final String getCacheDirectory() {
        String res ="";

        if(null != cache) {
            res = cache.getDirectory();
        }

        return res;
    }

    /**
     * Starts AudioCacheLoader as an ordinary service for this name unless the name is empty or
     * already loading. The result comes back through AudioCacheLoaderReceiver, which clears
     * loadingFileName. A save in progress does not hold the load back here.
     */
    final void startLoading(String fileName) {
        if(null != fileName && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.SelraFen.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loadIntent);

            if(fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Registers the map under the name before starting the saver, which receives only the name,
     * then records saveStartTime for the SAVED handler. ContextCompat starts the saver as a
     * foreground service on API 26 and later and with startService below that.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if(null != fileName && fileName.length() > 0 && null != cache && !fileName.equals(savingFileName)) {
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCache(fileName, cache);
            saveIntent.putExtra("com.SelraFen.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    /**
     * Makes the map for toFileName active and sets currentFileName. With no registered map, a
     * fresh empty map becomes active and registered, and a load starts whose LOADED result for the
     * current name calls this again with merge. With a registered map, the listeners move onto it,
     * and when merge is set and it differs, the previous active map is merged into it. The
     * previous map is not saved here.
     */
    final void switchCache(String toFileName, boolean merge) {
        AudioCacheMap map = getCache(toFileName);
        if(null == map) {
            cache = new AudioCacheMap(MAX_CACHE_SIZE_IN_MB, deleteListener);
            cache.stateListener = itemStateListener;
            putCache(toFileName, cache);
            startLoading(toFileName);
        }
        else {
            map.deleteListener = deleteListener;
            map.stateListener = itemStateListener;
            if(merge && null != cache && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }

        currentFileName = toFileName;
    }

    /**
     * Saves the active map under fileName, whichever name that map was loaded from.
     */
    final void saveCacheFile(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * Handles FileDownloader results. A result is acted on when its AUDIO_CACHE_FILENAME tag is
     * the current cache file, or when the active map's isDownloaded returns true for the URI.
     * Results that end a download also give back a foreground hold when the URI was tracked.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.SelraFen.extra.AUDIO_CACHE_FILENAME");
            // The tag was set from currentFileName when the download started, so after switchCache
            // to another file, results of earlier downloads are no longer current.
            boolean currentDownload = null != fileName && fileName.equals(currentFileName);

            if("com.SelraFen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.SelraFen.extra.FROM_URI");
                if(null != fromUri && fromUri.length() > 0) {
                    if(currentDownload || cache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.SelraFen.extra.TO_PATH");
                        // Marks the item DOWNLOADING and tracks the URI; addPending leaves an
                        // already tracked URI unchanged.
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                        addPending(fromUri);

                        // Send local broadcast notifying url downloading
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.SelraFen.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.SelraFen.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.SelraFen.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            if("com.SelraFen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.SelraFen.extra.FROM_URI");
                if(null != fromUri && fromUri.length() > 0) {
                    if(currentDownload || cache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.SelraFen.extra.TO_PATH");

                        cache.setFlag(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // AUTOPLAY and the PendingIntent come back in the downloader's result; a
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.SelraFen.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.SelraFen.extra.AUTOPLAY_INTENT");
                            if (null != playIntent) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Decided before the URI is removed below, since isPending would return
                        // false afterwards.
                        boolean pending = false;
                        if(currentDownload || isPending(fromUri)) {
                            pending = true;
                        }

                        if(null != pendingUris) {
                            pendingUris.remove(fromUri);
                            if(pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: two started downloads leave activeDownloads at 2. The first
                        // DOWNLOADED brings it to 1 and the service stays in the foreground. The
                        // second brings it to 0, saves the cache if stale and calls
                        // stopForeground(true), which also removes the notification.
                        if(pending) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with another cache file goes to AudioCacheUpdater with the
                    // SET_DOWNLOADED action. All original extras, such as AUTOPLAY, are copied,
                    // then the cache file name, key and path are set on top. The outcome arrives
                    // through AudioCacheUpdaterReceiver. This also runs when the block above
                    // handled the result.
                    if(!currentDownload) {
                        String filePath = intent.getStringExtra("com.SelraFen.extra.TO_PATH");
                        if (null != fileName && !fileName.isEmpty() && null != fromUri && !fromUri.isEmpty() && null != filePath && !filePath.isEmpty()) {
                            Intent updateIntent = new Intent("com.SelraFen.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(null != intent) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.SelraFen.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.SelraFen.extra.KEY", fromUri);
                            updateIntent.putExtra("com.SelraFen.extra.PATH", filePath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                // Returning here skips the remaining action checks. The other branches fall
                // through, but each matches a different action string.
                return;
            }

            if("com.SelraFen.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.SelraFen.extra.FROM_URI");
                if(null != fromUri && fromUri.length() > 0) {
                    if(currentDownload || cache.isDownloaded(fromUri)) {
                        long bytes = intent.getLongExtra("com.SelraFen.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.SelraFen.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.SelraFen.extra.TO_PATH");
                        // Shows only the last path segment, so /files/audio/a.mp3 becomes a.mp3. A
                        // path with no '/' is split on '\\' instead, and one with neither is shown
                        // whole.
                        String shortFile = "";
                        if(null != toPath) {
                            int lastSeparator = toPath.lastIndexOf('/');
                            if(lastSeparator < 0) {
                                lastSeparator = toPath.lastIndexOf('\\');
                            }
                            if(lastSeparator >= 0) {
                                shortFile = toPath.substring(lastSeparator + 1);
                            }
                            else {
                                shortFile = toPath;
                            }
                        }

                        Notification notify = getNotificationBuilder()
                                .setContentText(shortFile)
                                .setProgress((int)total, (int)bytes, false)
                                .build();

                        // Posting under the id used by startForeground replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notify);
                    }
                }
            }

            // Cancellation sets the CANCELLED state and gives back the hold, but sends no
            // broadcast of its own.
            if("com.SelraFen.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.SelraFen.extra.FROM_URI");
                if(null != fromUri && fromUri.length() > 0) {
                    if(currentDownload || cache.isDownloaded(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        if(currentDownload || isPending(fromUri)) {
                            if(null != pendingUris) {
                                pendingUris.remove(fromUri);
                                if(pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }

                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if("com.SelraFen.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.SelraFen.extra.FROM_URI");
                if(null != fromUri && fromUri.length() > 0) {
                    if(currentDownload || cache.isDownloaded(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra("com.SelraFen.extra.ERROR_MESSAGE");
                        if(null != error && error.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.SelraFen.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // A non-empty message is sent in ERROR_MESSAGE. Otherwise
                            // broadcastError sends FILE as empty.
                            broadcast.putExtra("com.SelraFen.extra.ERROR_MESSAGE", error);
                            broadcast.putExtra("com.SelraFen.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else {
                            broadcastError();
                        }

                        // Same release as in the DOWNLOADED branch: untrack the URI and, at zero
                        // holds, save and leave the foreground.
                        if(currentDownload || isPending(fromUri)) {
                            if(null != pendingUris) {
                                pendingUris.remove(fromUri);
                                if(pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Saver results count only when FILENAME matches savingFileName; a result for any other name
     * is ignored. Each of the three outcomes clears savingFileName and then starts a queued load,
     * so a queued load waits for the save to finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.SelraFen.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.SelraFen.extra.FILENAME");

                if(null != fileName && fileName.equals(savingFileName)) {
                    // Only a confirmed save moves lastSaveTime. CANCELLED and ERROR leave it
                    // unchanged, so the map stays stale and the next saveCurrent tries again.
                    lastSaveTime = saveStartTime;

                    // Send local broadcast notifying cache saved
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.SelraFen.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.SelraFen.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcast);

                    savingFileName = "";

                    if(null != queuedFileName && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if("com.SelraFen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.SelraFen.extra.FILENAME");

                if(null != fileName && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if(null != queuedFileName && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if("com.SelraFen.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.SelraFen.extra.FILENAME");
                if(null != fileName && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if(null != queuedFileName && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Loader results. LOADED either merges a loaded side file into the active map
     * (MERGE_AND_DELETE), switches to the loaded map when it is the current file, or just ends a
     * preload. The other outcomes are reported only for the name being loaded. Merge loads skip
     * them, except FILE_NOT_FOUND, which marks the name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.SelraFen.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.SelraFen.extra.FILENAME");
                if(null != fileName && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.SelraFen.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // Merging applies only to a name other than the current one that has a map
                        // in the registry.
                        if (null != fileName && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap map = AudioCacheService.getCache(fileName);
                            if (null != map) {
                                map.deleteListener = AudioCacheService.this.deleteListener;
                                map.stateListener = AudioCacheService.this.itemStateListener;
                                // The registered map absorbs the active map, becomes active, and
                                // is registered under currentFileName, so the merged content is
                                // saved under the current name rather than the side file.
                                if (map != AudioCacheService.this.cache) {
                                    if (null != AudioCacheService.this.cache) {
                                        map.mergeFrom(AudioCacheService.this.cache);
                                    }
                                }
                                AudioCacheService.this.cache = map;
                                putCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted asynchronously, and the
                                // outcome is not used.
                                File file = getFileStreamPath(fileName);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    });
                                    deleter.execute(filePath);
                                }
                                // The name is then marked not found and dropped from the registry,
                                // so isNotFound reports it and getCache no longer returns its map.
                                markNotFound(AudioCacheService.this, fileName);
                                if (null != cacheRegistry) {
                                    cacheRegistry.remove(fileName);
                                }
                                merged = true;
                            }
                        }

                        // Stamping the change time makes the merged map stale, so the next
                        // saveCurrent writes it. LOADED is broadcast only when a merge happened.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // switchCache with merge finds the map registered under this name and
                        // merges the previous active map into it, unless it is the same map. If
                        // none is registered, it makes a new empty map and starts another load.
                        switchCache(fileName, true);

                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        // Counted as a change, so the switched map is written by the next
                        // saveCurrent.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        // A preloaded file stays registered for a later switchCache.
                        loadingFileName = "";
                    }
                }
            }

            if("com.SelraFen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.SelraFen.extra.FILENAME");
                // Only the name being loaded is reported; a result for an earlier name is dropped.
                if(null != fileName && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if("com.SelraFen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.SelraFen.extra.FILENAME");
                // For a merge load, a missing file only marks the name not found; loadingFileName
                // is left as is and nothing is broadcast.
                if(intent.getBooleanExtra("com.SelraFen.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (null != fileName && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if("com.SelraFen.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.SelraFen.extra.FILENAME");
                // Errors of merge loads are dropped without a broadcast.
                if(!intent.getBooleanExtra("com.SelraFen.extra.MERGE_AND_DELETE", false)) {
                    if (null != fileName && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Results from AudioCacheUpdater for downloads tagged with another cache file. KEY holds the
     * source URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * SAVED runs autoplay and broadcasts DOWNLOADED with KEY and PATH in both branches; only a
         * tracked URI also gives back a foreground hold. CANCELLED and ERROR only release tracked
         * URIs and broadcast nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.SelraFen.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.SelraFen.extra.KEY");

                if(null != fromUri && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.SelraFen.extra.PATH");
                    if (intent.getBooleanExtra("com.SelraFen.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.SelraFen.extra.AUTOPLAY_INTENT");
                        if (null != playIntent) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if(isPending(fromUri)) {
                        if(null != pendingUris) {
                            pendingUris.remove(fromUri);
                            if(pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }

            if("com.SelraFen.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.SelraFen.extra.KEY");

                if(null != fromUri && fromUri.length() > 0) {
                    if(isPending(fromUri)) {
                        if(null != pendingUris) {
                            pendingUris.remove(fromUri);
                            if(pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }

            if("com.SelraFen.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.SelraFen.extra.KEY");

                if(null != fromUri && fromUri.length() > 0) {
                    if(isPending(fromUri)) {
                        if(null != pendingUris) {
                            pendingUris.remove(fromUri);
                            if(pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Plain download: a cached file is reused and there is no autoplay.
     */
    public final boolean downloadItem(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true without another download if the key is already tracked. Otherwise it always
     * starts foreground and adds to activeDownloads before the checks below, and gives the count
     * back when no download is started. Returns true when a usable cached file exists or a
     * download was started, and false for a null cache, an empty key or no connection.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
        boolean res = false;

        // A URI that is already being downloaded is not started again and takes no foreground
        // hold.
        if(isPending(key)) {
            return true;
        }

        // Example: for a key whose cached file exists, activeDownloads goes from 0 to 1 here and
        // the cache branch sets res. Nothing is added to pendingUris, so the check at the end
        // brings the count back to 0 and leaves the foreground.
        startDownloadForeground(getNotificationBuilder().setContentText("").build());

        if(null != cache && key != null && key.length() > 0) {
            // overwrite skips only this check; the downloader itself is always told OVERWRITE
            // false below. A cached key whose file is gone falls through to a fresh download.
            if(!overwrite && cache.isCached(key)) {
                String path = cache.getPath(key);
                File file = new File(path);
                if (file.exists()) {
                    res = true;
                    cache.setState(key, CacheItem.CacheState.READY);

                    broadcastAlreadyInCache(key, path);
                }
            }
            if (!res) {
                // Check connection state
                if(NetworkChecker.isConnected()) {
                    res = true;

                    cache.setState(key, CacheItem.CacheState.QUEUED);

                    File dir = new File(cache.getDirectory());

                    // mkdirs also creates any missing parent directories; its result is not
                    // checked.
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    // The new path is stored in the map first, and TO_PATH reads it back from the
                    // map.
                    String path = cache.createSavePath(key);
                    cache.setPath(key, path);

                    Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
                    i.putExtra("com.SelraFen.extra.FROM_URI", key);
                    i.putExtra("com.SelraFen.extra.TO_PATH", cache.getPath(key));
                    i.putExtra("com.SelraFen.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.SelraFen.extra.AUTOPLAY", autoplay);
                    // Tags the download with the current cache file, so the receiver can still
                    // tell which file it belongs to after a switchCache.
                    i.putExtra("com.SelraFen.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    i.putExtra("com.SelraFen.extra.TIMESTAMP", System.currentTimeMillis());
                    if(null != autoPlayIntent) {
                        i.putExtra("com.SelraFen.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    i.putExtra("com.SelraFen.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    i.putStringArrayListExtra("com.SelraFen.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    startService(i);

                    // Tracked after startService and before the final check, so the hold taken
                    // above is kept for a receiver to give back.
                    addPending(key);
                }
            }
        }

        // No download was started, so nothing will end it: the count is given back here.
        if(!isPending(key)) {
            activeDownloads--;
            if(activeDownloads <= 0) {
                activeDownloads = 0;
                stopForeground(true);
            }
        }

        return res;
    }

    /**
     * Accepts a delete only with a connection and a cached key. It then returns true even if the
     * path is empty and nothing changes. An existing file is deleted asynchronously, and true
     * returns before the outcome: success clears the flag, resets the state to READY and
     * broadcasts DELETED, while failure broadcasts an ERROR message. A missing file just clears
     * the flag and resets the state, with no broadcast.
     */
    public final boolean deleteItem(String key) {
        boolean res = false;

        if(null != cache && key != null && key.length() > 0) {
            if(NetworkChecker.isConnected() && cache.isCached(key)) {
                final String path = cache.getPath(key);
                if(null != path && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if(success) {
                                    cache.setFlag(key, false);
                                    cache.setState(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                }
                                else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    }
                    else {
                        cache.setFlag(key, false);
                        cache.setState(key, CacheItem.CacheState.READY);
                    }
                }
                res = true;
            }
        }

        return res;
    }

    /**
     * Falls back to CacheItem.empty() when there is no active map, as after onDestroy.
     */
    public final CacheItem getItem(String key) {
        CacheItem res;

        if(null != cache) {
            res = cache.getItem(key);
        }
        else {
            res = CacheItem.empty();
        }

        return res;
    }

    /**
     * False without an active map; otherwise the map's own answer.
     */
    public final boolean isItemDownloaded(String key) {
        boolean res = false;

        if(null != cache) {
            res = cache.isDownloaded(key);
        }

        return res;
    }

    /**
     * False without an active map; otherwise the map's own answer.
     */
    public final boolean isItemCached(String key) {
        boolean res = false;

        if(null != cache) {
            res = cache.isCached(key);
        }

        return res;
    }

    /**
     * Empty string without an active map.
     */
    public final String getItemPath(String key) {
        String res = "";

        if(null != cache) {
            res = cache.getPath(key);
        }

        return res;
    }

    /**
     * Empty string without an active map.
     */
    public final String getItemFileName(String key) {
        String res = "";

        if(null != cache) {
            res = cache.getFileName(key);
        }

        return res;
    }

    /**
     * This setter and the three below forward to the active map and do nothing without one.
     */
    public final void setItemState(String key, CacheItem.CacheState state) {
        if(null != cache) {
            cache.setState(key, state);
        }
    }

    /**
     * at is passed unchanged to the map's setStateAt.
     */
    public final void setItemStateAt(String key, int at, CacheItem.CacheState state) {
        if(null != cache) {
            cache.setStateAt(key, at, state);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if(null != cache) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemFlag(String key, boolean downloaded) {
        if(null != cache) {
            cache.setFlag(key, downloaded);
        }
    }

    /**
     * The listener is told of every item state change after the STATUS_CHANGE broadcast.
     */
    public final void setStateListener(StateListener listener) {
        // Holds a single listener: a later call replaces the earlier one, and null removes it.
        stateListener = listener;
    }
}
