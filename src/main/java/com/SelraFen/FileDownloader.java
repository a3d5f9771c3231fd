/*
 * Each intent goes through DOWNLOADING, then either throttled PROGRESS broadcasts and DOWNLOADED,
 * or ERROR with the exception text. result() gives every broadcast the request's FROM_URI, TO_PATH
 * and AUDIO_CACHE_FILENAME, so a receiver can match it to its download and cache file. An
 * IOException or RuntimeException thrown inside the try, such as a malformed URL, ends in ERROR
 * instead of leaving the worker thread.
 */
package com.SelraFen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI to TO_PATH, one intent after another off the main thread, and tells of it in
 * local broadcasts. It stops itself when no intent is left.
 */
public class FileDownloader extends IntentService {
    /**
     * At most one PROGRESS broadcast per 250 ms.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    public FileDownloader() {
        super("FileDownloader");
    }

    private static Intent result(String name, Intent request) {
        Intent broadcast = new Intent("com.SelraFen.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.SelraFen.extra.FROM_URI", request.getStringExtra("com.SelraFen.extra.FROM_URI"));
        broadcast.putExtra("com.SelraFen.extra.TO_PATH", request.getStringExtra("com.SelraFen.extra.TO_PATH"));
        broadcast.putExtra("com.SelraFen.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.SelraFen.extra.AUDIO_CACHE_FILENAME"));
        return broadcast;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        File file = new File(intent.getStringExtra("com.SelraFen.extra.TO_PATH"));
        // Set just before the output file is opened, so cleanup removes only a file this attempt
        // created or truncated.
        boolean writing = false;

        // Sent before any checks, so even a refused request begins with DOWNLOADING.
        broadcastManager.sendBroadcast(result("DOWNLOADING", intent));
        try {
            // An existing file without OVERWRITE fails at once, before any network traffic.
            if(file.exists() && !intent.getBooleanExtra("com.SelraFen.extra.OVERWRITE", false)) {
                throw new IOException("File exists: " + file);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("com.SelraFen.extra.FROM_URI")).openConnection();
            try {
                // 15 s to connect, 30 s for each read.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String accept = intent.getStringExtra("com.SelraFen.extra.ACCEPT_HEADER");
                if(null != accept) {
                    connection.setRequestProperty("Accept", accept);
                }
                // getResponseCode sends the request; any status below 400 passes this check.
                int status = connection.getResponseCode();
                if(status >= 400) {
                    throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.SelraFen.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared, lower-cased: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", so list entries must be lower case to match.
                if(null != type && null != unacceptable && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    throw new IOException("Unacceptable type: " + type);
                }

                // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                long bytes = 0;
                // Starting from 0 means the first chunk always sends PROGRESS, because now - 0
                // exceeds the interval.
                long lastProgress = 0;
                writing = true;
                // FileOutputStream truncates an existing file, which can only be here when
                // OVERWRITE is set.
                try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[65536];
                    // read returns -1 at the end of the stream, which stops the loop.
                    for(int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        long now = System.currentTimeMillis();
                        if(now - lastProgress >= PROGRESS_INTERVAL_MS) {
                            lastProgress = now;
                            Intent progress = result("PROGRESS", intent);
                            progress.putExtra("com.SelraFen.extra.PROGRESS_BYTES", bytes);
                            progress.putExtra("com.SelraFen.extra.TOTAL_BYTES", total);
                            broadcastManager.sendBroadcast(progress);
                        }
                    }
                }
            }
            finally {
                // Runs after both success and failure.
                connection.disconnect();
            }

            Intent downloaded = result("DOWNLOADED", intent);
            // All request extras are added on top, so DOWNLOADED also carries OVERWRITE, AUTOPLAY
            // and the rest.
            downloaded.putExtras(intent);
            broadcastManager.sendBroadcast(downloaded);
        } catch (IOException | RuntimeException e) {
            // Only a file this download began is removed: an existing one is left alone.
            if(writing) {
                // The result of the delete is ignored.
                file.delete();
            }
            Intent error = result("ERROR", intent);
            // String.valueOf gives the exception's class name and its message.
            error.putExtra("com.SelraFen.extra.ERROR_MESSAGE", String.valueOf(e));
            broadcastManager.sendBroadcast(error);
        }
    }
}
