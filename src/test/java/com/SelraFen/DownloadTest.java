/*
 * Drives real downloads against a local HTTP server that is started before each test. The server
 * answers every path with the same bytes, but gives .html paths an HTML content type and paths
 * under /missing a 404 status, so tests can reach success, refused-type and HTTP-error outcomes.
 * Each test sends DOWNLOAD, DELETE or OPEN commands through the host and then checks the stored
 * file, the item state and the broadcasts recorded in host.output.
 */
package com.SelraFen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final byte[] AUDIO = "not really audio".getBytes();

    private final AudioCacheHost host = new AudioCacheHost();
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads it back, so tests never clash
        // on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The body is written even with 404, so /missing.mp3 differs from /song.mp3 only in
            // status and /page.html only in content type.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void assertBroadcast(String name, String uri, String path) {
        // The whole output list is the failure message, so a mismatch shows every recorded line;
        // the extras are matched in FROM_URI, TO_PATH order.
        assertTrue(host.output.toString(), host.output.contains("BROADCAST com.SelraFen.AudioCache.broadcast." + name + " {FROM_URI=" + uri + ", TO_PATH=" + path + "}"));
    }

    @Test
    public void downloadsOnceThenFindsItInTheCache() throws Exception {
        String uri = url("/song.mp3");
        // The autoplay argument is expected to add an AUTOPLAY line for the URI.
        host.execute("DOWNLOAD " + uri + " autoplay");
        AudioCacheService service = host.service();
        String path = service.getItemPath(uri);

        assertBroadcast("DOWNLOADED", uri, path);
        assertTrue(host.output.contains("AUTOPLAY " + uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);

        // A repeat DOWNLOAD of the same URI must report ALREADY_IN_CACHE with the same path, and
        // the service must leave the foreground.
        host.execute("DOWNLOAD " + uri);
        assertBroadcast("ALREADY_IN_CACHE", uri, path);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndHttpErrorLeaveNoFile() throws Exception {
        // One URI for each failure mode, a text/html type and a 404 status, and both must end in
        // ERROR with no file at the item's path.
        for(String uri : new String[] {url("/page.html"), url("/missing.mp3")}) {
            host.execute("DOWNLOAD " + uri);
            AudioCacheService service = host.service();

            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
        // Counted by prefix because the extras differ per URI, and exactly one ERROR broadcast is
        // expected for each of the two.
        assertEquals(2, host.output.stream().filter(line -> line.startsWith("BROADCAST com.SelraFen.AudioCache.broadcast.ERROR")).count());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = url("/song.mp3");
        host.execute("DOWNLOAD " + uri);
        String path = host.service().getItemPath(uri);
        host.execute("DELETE " + uri);

        assertBroadcast("DELETED", uri, path);
        assertFalse(new File(path).exists() || host.service().isItemDownloaded(uri));
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedInIt() throws Exception {
        String uri = url("/song.mp3");
        host.execute("OPEN before");
        // The second command on the same line switches files, yet the download must still be
        // recorded in before, and the output must show that AudioCacheUpdater was started.
        host.execute("DOWNLOAD " + uri + "; OPEN after");

        // Reads the before file straight from storage, since the service now has after open.
        AudioCacheMap before = AudioCacheLoader.read(host.app, "before");
        assertTrue(host.output.contains("STARTED AudioCacheUpdater"));
        assertTrue(before.isDownloaded(uri));
        assertBroadcast("DOWNLOADED", uri, before.getPath(uri));
        // The cache opened as after must not gain the item.
        assertFalse(host.service().isItemCached(uri));
    }
}
