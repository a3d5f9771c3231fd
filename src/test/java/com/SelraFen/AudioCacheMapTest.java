/*
 * Runs AudioCacheMap under Robolectric so that Uri and the external storage directory work. Each
 * test uses a 1 MB map whose delete listener records "key success" in call order.
 */
package com.SelraFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> deleted = new ArrayList<>();
    private final AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> deleted.add(key + " " + success));

    /**
     * Writes a real file of that size, because keepUnderLimit measures files on disk; mkdirs
     * because the cache directory may not exist yet.
     */
    private String download(String key, int kilobytes) throws Exception {
        String path = map.createSavePath(key);
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), new byte[kilobytes * 1024]);
        map.setPath(key, path);
        map.setFlag(key, true);
        return path;
    }

    @Test
    public void mergeFromReplacesAndAdds() {
        AudioCacheMap other = new AudioCacheMap(1, null);
        // setState on an unknown key creates its item, which is how each map gets its entries
        // here.
        map.setState("both", CacheItem.CacheState.READY);
        map.setState("mine", CacheItem.CacheState.QUEUED);
        other.setState("both", CacheItem.CacheState.ERROR);
        other.setState("theirs", CacheItem.CacheState.DOWNLOADED);

        map.mergeFrom(other);

        assertEquals(CacheItem.CacheState.ERROR, map.getItem("both").state);
        assertEquals(CacheItem.CacheState.QUEUED, map.getItem("mine").state);
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getItem("theirs").state);
    }

    @Test
    public void createSavePathNeverNamesAnExistingFile() throws Exception {
        // The first file is on disk, so a URI with the same last segment must get a numbered name.
        String first = download("http://host/a/song.mp3", 1);
        String second = map.createSavePath("http://other/song.mp3?x=1");

        assertEquals("song.mp3", map.getFileName("http://host/a/song.mp3"));
        assertEquals(new File(map.getDirectory()), new File(second).getParentFile());
        assertNotEquals(first, second);
        // createSavePath only chooses a name; it creates no file.
        assertFalse(new File(second).exists());
    }

    @Test
    public void sizeLimitDeletesTheOldestDownloadedFiles() throws Exception {
        // Two 400 KB files make 819200 bytes, within the 1048576-byte limit.
        String oldest = download("http://host/1.mp3", 400);
        String older = download("http://host/2.mp3", 400);
        assertTrue(deleted.isEmpty());

        // Three make 1228800 bytes; deleting the oldest leaves 819200, which fits, so the loop
        // stops.
        String newest = download("http://host/3.mp3", 400);
        assertEquals(List.of("http://host/1.mp3 true"), deleted);
        assertFalse(new File(oldest).exists() || map.isDownloaded("http://host/1.mp3"));
        assertTrue(new File(older).exists() && map.isDownloaded("http://host/2.mp3"));

        // The file just flagged stays even when it alone passes the limit.
        String big = download("http://host/big.mp3", 1500);
        // The total is now 400 + 400 + 1500 KB. Deleting 2 and then 3 leaves 1536000 bytes, still
        // over the limit, but the loop never reaches big, the last item flagged.
        assertEquals(List.of("http://host/1.mp3 true", "http://host/2.mp3 true", "http://host/3.mp3 true"), deleted);
        assertTrue(new File(big).exists() && map.isDownloaded("http://host/big.mp3"));
        assertFalse(new File(newest).exists());
    }
}
