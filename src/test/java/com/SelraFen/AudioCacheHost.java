/*
 * run is the entry point: it binds the service, sends START and settles, then passes each
 * non-comment line of the commands file to execute. Each command becomes either a real start
 * intent or a direct call on the bound service. startRequested delivers queued start intents to
 * one ServiceController per class, and settle polls until nothing is pending. The single receiver
 * registered in the constructor logs every broadcast into output, with the extras prefix stripped.
 */
package com.SelraFen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start. Robolectric is the host and this class plays Android's part: it creates and binds
 * AudioCacheService, starts each service that is asked for (one instance a class, destroyed once
 * it stops itself with its last start id), gives AsyncTask its threads, runs the main looper, and
 * reads the commands of the file given with -Dcommands=FILE. It prints every local broadcast,
 * autoplay and started service. The tests drive the service through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {
    /**
     * Prefix of every extra key; extras() strips it for printing.
     */
    static final String EXTRA = "com.SelraFen.extra.";
    /**
     * Words treated as flags, not as the argument, so "DOWNLOAD autoplay" has an empty argument.
     */
    private static final List<String> FLAGS = Arrays.asList("overwrite", "autoplay", "only-if-changed");
    /**
     * settle throws once this much wall time has passed without quiet.
     */
    private static final long SETTLE_MS = 30000;

    final Application app = RuntimeEnvironment.getApplication();
    /** Every line printed, for the tests to read. */
    final List<String> output = new ArrayList<>();
    /**
     * One controller per service class; removing an entry means that service was destroyed.
     */
    final Map<Class<? extends Service>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The start id last delivered to each class; settle compares it with getStopSelfId.
     */
    private final Map<Class<? extends Service>, Integer> lastStartIds = new HashMap<>();
    /**
     * Counts AsyncTasks still running; settle waits for it to reach zero.
     */
    private final AtomicInteger asyncTasks = new AtomicInteger();
    private AudioCacheService bound;
    /** Only the start prints; the tests read output. */
    private boolean echo;
    /**
     * A single counter across all classes, so ids rise globally from 1.
     */
    private int startId;

    public AudioCacheHost() {
        // Each host is a new process: local broadcasts start with no receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every AsyncTask gets a new thread. The counter rises before the thread starts and falls
        // in finally, so a task that throws is still counted down.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            asyncTasks.incrementAndGet();
            new Thread(() -> {
                try {
                    task.run();
                } finally {
                    asyncTasks.decrementAndGet();
                }
            }).start();
        });

        IntentFilter filter = new IntentFilter();
        // Registers every sender and result combination, so any local broadcast the services send
        // is printed.
        for(String sender : new String[] {"AudioCache", "FileDownloader", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater"}) {
            for(String result : new String[] {"STATUS_CHANGE", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"}) {
                filter.addAction("com.SelraFen." + sender + ".broadcast." + result);
            }
        }
        // The services add CATEGORY_DEFAULT to their broadcasts, and a filter matches only when it
        // holds every category of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                print("BROADCAST " + intent.getAction() + " " + extras(intent));
            }
        }, filter);
    }

    @Test
    public void run() throws Exception {
        // Only this entry point prints to standard output.
        echo = true;
        service();
        // START is sent first and settled before any command runs.
        app.startService(command("START"));
        settle();
        for(String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
            // "#" starts a comment that runs to the end of the line; blank lines are skipped.
            String commands = line.replaceAll("#.*", "").trim();
            if(!commands.isEmpty()) {
                print("> " + commands);
                execute(commands);
            }
        }
    }

    /**
     * Runs the commands of a line, separated by ';', one after another, then settles.
     */
    void execute(String line) throws Exception {
        // The commands of one line are all delivered before the main looper runs, so they overlap
        // as if they were sent together. A RuntimeException fails only its own command.
        for(String command : line.split(";")) {
            try {
                run(command.trim());
                // Start intents are delivered right after each command, before the next one runs.
                startRequested();
            } catch (RuntimeException e) {
                print("FAILED " + command.trim() + ": " + e);
            }
        }
        settle();
    }

    void print(String line) {
        if(echo) {
            System.out.println(line);
        }
        output.add(line);
    }

    private static String extras(Intent intent) {
        Map<String, Object> extras = new TreeMap<>();
        Bundle bundle = intent.getExtras();
        if(null != bundle) {
            for(String key : bundle.keySet()) {
                // "com.SelraFen.extra.FROM_URI" prints as "FROM_URI"; the TreeMap sorts the keys
                // so the output order is stable.
                extras.put(key.replace(EXTRA, ""), bundle.get(key));
            }
        }
        return extras.toString();
    }

    /** The bound service, created and bound when there is none, as bindService would. */
    AudioCacheService service() {
        if(null == bound) {
            // Created through controller, so the service is also in running and STOP can destroy
            // it.
            ServiceBinder<?> binder = (ServiceBinder<?>) controller(AudioCacheService.class).get().onBind(new Intent(app, AudioCacheService.class));
            bound = (AudioCacheService) binder.getService();
        }
        return bound;
    }

    Intent command(String action) {
        return new Intent(app, AudioCacheService.class).setAction("com.SelraFen.AudioCache.action." + action);
    }

    void run(String command) {
        String[] words = command.split("\\s+");
        List<String> flags = Arrays.asList(words).subList(1, words.length);
        String argument = words.length > 1 && !FLAGS.contains(words[1]) ? words[1] : "";
        switch(words[0]) {
            case "OPEN":
                service().switchCache(argument, false);
                break;
            case "DOWNLOAD":
                Intent download = command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", argument)
                        .putExtra(EXTRA + "OVERWRITE", flags.contains("overwrite"))
                        .putExtra(EXTRA + "AUTOPLAY", flags.contains("autoplay"));
                if(flags.contains("autoplay")) {
                    Intent play = new Intent(Intent.ACTION_VIEW, Uri.parse(argument));
                    download.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getActivity(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
                }
                app.startService(download);
                break;
            case "DELETE":
                app.startService(command("DELETE").putExtra(EXTRA + "FROM_URI", argument));
                break;
            case "SAVE_CACHE":
                app.startService(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", argument)
                        .putExtra(EXTRA + "ONLY_IF_CHANGED", flags.contains("only-if-changed")));
                break;
            case "LOAD_CACHE":
                app.startService(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", argument));
                break;
            case "MERGE":
                // MERGE starts the loader directly with MERGE_AND_DELETE set, instead of going
                // through an AudioCacheService action.
                app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", argument)
                        .putExtra(EXTRA + "MERGE_AND_DELETE", true));
                break;
            case "ITEM":
                AudioCacheService service = service();
                print("ITEM " + argument + " cached=" + service.isItemCached(argument) + " downloaded=" + service.isItemDownloaded(argument)
                        + " path=" + service.getItemPath(argument) + " file=" + service.getItemFileName(argument)
                        + " state=" + service.getItem(argument).state);
                break;
            case "STATE":
                // words[2] is the state name. A missing word or an unknown name throws, and
                // execute prints that as FAILED.
                service().setItemState(argument, CacheItem.CacheState.valueOf(words[2]));
                break;
            case "STOP":
                if(null != running.get(AudioCacheService.class)) {
                    // The service is destroyed without unbinding; clearing bound makes the next
                    // service() call create and bind a new instance.
                    running.remove(AudioCacheService.class).destroy();
                }
                bound = null;
                break;
            default:
                print("UNKNOWN COMMAND " + command);
        }
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> cls) {
        // create runs onCreate once per class, until STOP or settle removes the entry.
        return running.computeIfAbsent(cls, c -> Robolectric.buildService(c).create());
    }

    /**
     * Hands each service asked for its start intent, and shows each player asked for.
     */
    void startRequested() throws ClassNotFoundException {
        ShadowApplication shadowApp = shadowOf(app);
        for(Intent intent = shadowApp.getNextStartedService(); null != intent; intent = shadowApp.getNextStartedService()) {
            // The service class is taken from the component name of the start intent.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            print("STARTED " + cls.getSimpleName());
            lastStartIds.put(cls, ++startId);
            // Called directly: the controller's startCommand would also run the main looper.
            controller(cls).get().onStartCommand(intent, 0, startId);
        }
        for(Intent intent = shadowApp.getNextStartedActivity(); null != intent; intent = shadowApp.getNextStartedActivity()) {
            // Activity starts, such as a sent autoplay intent, are printed with their data URI.
            print("AUTOPLAY " + intent.getDataString());
        }
    }

    /**
     * Starts the services asked for and runs the main looper until no service, AsyncTask,
     * message or player is left.
     */
    void settle() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + SETTLE_MS;
        while(System.currentTimeMillis() < deadline) {
            startRequested();
            // idle runs every main-thread message that is due, including pending
            // LocalBroadcastManager deliveries.
            mainLooper.idle();
            // Android destroys a service that stops itself with the id of its last start.
            for(Iterator<Map.Entry<Class<? extends Service>, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Class<? extends Service>, ServiceController<? extends Service>> entry = it.next();
                ShadowService shadow = shadowOf(entry.getValue().get());
                // A service that stopped itself with an older id stays alive, because a later
                // start is still queued for it.
                if(shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartIds.getOrDefault(entry.getKey(), 0)) {
                    entry.getValue().destroy();
                    it.remove();
                }
            }
            // A bound AudioCacheService on its own does not count as work, because it stays alive
            // until STOP.
            boolean working = running.size() > (running.containsKey(AudioCacheService.class) ? 1 : 0);
            if(!working && 0 == asyncTasks.get() && mainLooper.isIdle() && null == shadowApp.peekNextStartedService() && null == shadowApp.peekNextStartedActivity()) {
                return;
            }
            // The IntentService workers and AsyncTasks run on real threads; the short sleep gives
            // them time between polls.
            Thread.sleep(10);
        }
        throw new IllegalStateException("Services still busy after " + SETTLE_MS + " ms: " + running.keySet());
    }
}
