/*
 * Robolectric tests of the service's startup and its bound API. The first test sends the helper
 * services' reply broadcasts itself and checks that the service relays them to its own clients.
 * The second binds, then checks that reads and writes reach the map the service registers when it
 * saves.
 */
package com.Telsato.Songofflinemusic;

import static com.Telsato.Songofflinemusic.ServiceHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1, the start, and job 8, a bound client.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String URI = "http://127.0.0.1/start.mp3";

    @Test
    public void startCreatesTheChannelAndTheReceiversAnswer() throws Exception {
        final ServiceHost host = new ServiceHost();
        // The channel must exist right after start, because the saver's and updater's
        // notifications post to "audio_cache".
        final NotificationChannel channel = ((NotificationManager) host.app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotificationChannel("audio_cache");
        assertEquals("Audio cache", channel.getName());

        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(host.app);
        host.send(ServiceHost.action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "start"));
        // The loader, downloader, saver and updater replies are broadcast here directly, so the
        // service's receivers run with no worker thread involved.
        broadcastManager.sendBroadcast(new Intent("com.Telsato.Songofflinemusic.AudioCacheLoader.broadcast.LOADED")
                .putExtra(EXTRA + "FILENAME", "start"));
        host.send(ServiceHost.action("SAVE_CACHE"));
        host.service.setStatus(URI, CacheItem.Status.QUEUED);
        broadcastManager.sendBroadcast(new Intent("com.Telsato.Songofflinemusic.FileDownloader.broadcast.DOWNLOADING")
                .putExtra(EXTRA + "FROM_URI", URI));
        broadcastManager.sendBroadcast(new Intent("com.Telsato.Songofflinemusic.AudioCacheSaver.broadcast.SAVED")
                .putExtra(EXTRA + "FILENAME", "start"));
        broadcastManager.sendBroadcast(new Intent("com.Telsato.Songofflinemusic.AudioCacheUpdater.broadcast.SAVED")
                .putExtra(EXTRA + "KEY", URI).putExtra(EXTRA + "PATH", "/x/start.mp3"));
        // LocalBroadcastManager delivers through the main looper, so nothing is received until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // The updater's SAVED came later, and it is expected to leave the DOWNLOADING status as it
        // was.
        assertEquals(CacheItem.Status.DOWNLOADING, host.service.getCacheItem(URI).status);
        assertEquals(URI, host.received("DOWNLOADING").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("start", host.received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("start", host.received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // The updater's SAVED is expected to be relayed as DOWNLOADED, with its PATH passed on as
        // TO_PATH.
        assertEquals("/x/start.mp3", host.received("DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientActsOnTheCurrentMap() throws Exception {
        final ServiceHost host = new ServiceHost();
        // onBind is called on the service object itself, and the binder hands back that same
        // instance.
        final AudioCacheService bound = ((ServiceBinder<AudioCacheService>) host.service.onBind(
                new Intent(host.app, AudioCacheService.class))).getService();
        assertFalse(bound.isTracked(URI));
        assertEquals(CacheItem.Status.READY, bound.getCacheItem(URI).status);

        bound.setStatus(URI, CacheItem.Status.QUEUED);
        bound.setProgress(URI, 40);
        bound.setDownloaded(URI, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bound.isTracked(URI));
        assertTrue(bound.isInCache(URI));
        assertEquals(CacheItem.Status.QUEUED, bound.getCacheItem(URI).status);
        assertEquals(40, bound.getCacheItem(URI).progress);
        // No file name was ever set for the URI, so the path is empty.
        assertEquals("", bound.getFilePath(URI));
        // Of the three setters, only setStatus notifies, so the first STATUS_CHANGE carries
        // QUEUED.
        assertEquals("QUEUED", host.received("STATUS_CHANGE").get(0).getStringExtra(EXTRA + "STATUS"));

        host.send(ServiceHost.action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "bound"));
        // Saving under a new FILENAME registers the service's current map under that name.
        assertSame(bound.cacheMap, AudioCacheService.getMap("bound"));
        // The registry is static, so the test clears its entry before ending.
        AudioCacheService.registerMap("bound", null);
        assertNull(AudioCacheService.getMap("bound"));
    }
}
