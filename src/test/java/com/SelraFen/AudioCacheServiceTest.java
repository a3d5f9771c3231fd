/*
 * Checks that a START command yields a running service the host can reach, that the service
 * registers the audio_cache notification channel, and that a state change reaches both a listener
 * and a status broadcast.
 */
package com.SelraFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final AudioCacheHost host = new AudioCacheHost();

    @Test
    public void startedServiceIsBoundAndTellsOfStateChanges() throws Exception {
        host.app.startService(host.command("START"));
        // The start is only queued by startService, so settling is needed before service() is
        // read.
        host.settle();
        AudioCacheService service = host.service();
        // The instance kept in host.running must be the same object that service() returns.
        assertSame(host.running.get(AudioCacheService.class).get(), service);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("audio_cache"));

        List<String> heard = new ArrayList<>();
        service.setStateListener((key, state) -> heard.add(key + " " + state));
        service.setItemState("song", CacheItem.CacheState.QUEUED);
        // Settling again lets any posted delivery run before the listener's list and the broadcast
        // log are checked.
        host.settle();
        assertEquals(Arrays.asList("song QUEUED"), heard);
        // The broadcast carries FILE and STATUS extras, and STATUS is the enum name.
        assertTrue(host.output.contains("BROADCAST com.SelraFen.AudioCache.broadcast.STATUS_CHANGE {FILE=song, STATUS=QUEUED}"));
    }
}
