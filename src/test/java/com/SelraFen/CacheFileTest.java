/*
 * Exercises saving and reloading named cache files. A first OPEN of an unknown name reports
 * FILE_NOT_FOUND, SAVE_CACHE writes the current items, and a later OPEN or LOAD_CACHE brings them
 * back. The static cache registry on AudioCacheService outlives service instances, so a test
 * clears an entry with putCache to force a read from disk. Merging takes another file's items into
 * the open cache and then drops that file from memory and storage.
 */
package com.SelraFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
    private final AudioCacheHost host = new AudioCacheHost();

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        host.execute("OPEN saved");
        assertTrue(host.output.contains("BROADCAST com.SelraFen.AudioCacheLoader.broadcast.FILE_NOT_FOUND {FILENAME=saved, MERGE_AND_DELETE=false}"));
        host.service().setItemFlag("song", true);
        host.service().setItemState("song", CacheItem.CacheState.DOWNLOADED);
        host.execute("SAVE_CACHE");
        assertTrue(host.output.contains("BROADCAST com.SelraFen.AudioCache.broadcast.SAVED {FILENAME=saved}"));

        host.execute("STOP");
        // Clearing the static entry makes the next OPEN read the file instead of reusing the map
        // still held after STOP.
        AudioCacheService.putCache("saved", null);
        host.execute("OPEN saved");

        assertTrue(host.output.contains("BROADCAST com.SelraFen.AudioCache.broadcast.LOADED {FILENAME=saved}"));
        assertTrue(host.service().isItemDownloaded("song"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.service().getItem("song").state);
    }

    @Test
    public void preloadedFileCanStillBeReloaded() throws Exception {
        host.execute("OPEN saved");
        host.service().setItemState("song", CacheItem.CacheState.READY);
        host.execute("SAVE_CACHE");
        host.execute("OPEN other");
        // LOAD_CACHE with a name preloads saved while other is open, so saved is already in memory
        // when it is reopened.
        host.execute("LOAD_CACHE saved");
        host.execute("OPEN saved");
        // Clearing the log makes sure the LOADED line checked below comes from the bare LOAD_CACHE
        // and not from the earlier commands.
        host.output.clear();

        host.execute("LOAD_CACHE");

        assertTrue(host.output.contains("BROADCAST com.SelraFen.AudioCache.broadcast.LOADED {FILENAME=saved}"));
    }

    @Test
    public void mergeAndDeleteTakesInAnotherFile() throws Exception {
        host.execute("OPEN other");
        host.service().setItemState("theirs", CacheItem.CacheState.READY);
        host.service().setItemState("both", CacheItem.CacheState.ERROR);
        host.execute("SAVE_CACHE");
        host.execute("OPEN current");
        // The item both is ERROR in other but DOWNLOADED here, and the assertion below expects
        // DOWNLOADED to survive the merge.
        host.service().setItemState("both", CacheItem.CacheState.DOWNLOADED);

        host.execute("MERGE other");

        AudioCacheService service = host.service();
        assertTrue(service.isItemCached("theirs"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem("both").state);
        // After the merge the registry maps current to the service's cache, while other is gone
        // from memory and disk and isNotFound reports it as missing.
        assertEquals(service.cache, AudioCacheService.getCache("current"));
        assertNull(AudioCacheService.getCache("other"));
        assertFalse(host.app.getFileStreamPath("other").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "other"));
    }
}
