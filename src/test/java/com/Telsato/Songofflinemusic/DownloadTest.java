/*
 * Drives downloads and deletions end to end through the service's intents, against the test server
 * of ServiceTestBase. Each test sets up one situation and waits on broadcasts or a cached status
 * through host.runUntil. It then checks statuses, broadcast extras, files on disk, and whether the
 * service left the foreground. The helpers read back a URI's current status and the order of its
 * STATUS_CHANGE broadcasts.
 */
package com.Telsato.Songofflinemusic;

import static com.Telsato.Songofflinemusic.ServiceHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 2, downloads, and job 3, deletes, through the service's intents.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends ServiceTestBase {

    private CacheItem.Status status(final String uri) {
        return host.service.getCacheItem(uri).status;
    }

    /**
     * Collects the STATUS values broadcast for one URI, matched on the FILE extra, in the order
     * they were received.
     */
    private List<String> statuses(final String uri) {
        final List<String> found = new ArrayList<>();
        for (Intent intent : host.received("STATUS_CHANGE")) {
            if (uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                found.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return found;
    }

    @Test
    public void downloadsTwoSongsWithProgressAndAutoplay() throws Exception {
        final String one = server.url("/slow/one.mp3");
        final String two = server.url("/two.mp3");
        // The AUTOPLAY_INTENT is expected to be sent once the song finishes; the last assertion
        // checks its action.
        final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0,
                new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.send(download(one).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        final NotificationManager notifications
                = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the download notification shows some progress, that is, until the first song
        // is partway through.
        host.runUntil(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        final Notification notification
                = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals("one.mp3", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's maximum is expected to equal the song's size in bytes, so the total
        // reported by the downloader reaches the notification.
        assertEquals(SongServer.bytes("/slow/one.mp3").length,
                notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        host.send(download(two));
        host.runUntil(() -> status(two) == CacheItem.Status.DOWNLOADED);
        // The second song has finished while the first is still open, so the service must still be
        // in the foreground.
        assertFalse(shadowOf(host.service).isForegroundStopped());
        // The first song is expected to finish only after server.gate is counted down.
        server.gate.countDown();
        host.runUntil(() -> status(one) == CacheItem.Status.DOWNLOADED);

        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(one));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(two));
        // Index 1 because the second song's DOWNLOADED arrived first.
        final Intent downloaded = host.received("DOWNLOADED").get(1);
        assertEquals(one, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(host.service.getFilePath(one), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // DOWNLOADING already carries the TO_PATH the service records, so the target file is named
        // before the fetch starts.
        assertEquals(host.service.getFilePath(one),
                host.received("DOWNLOADING").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(SongServer.bytes("/slow/one.mp3"),
                Files.readAllBytes(new File(host.service.getFilePath(one)).toPath()));
        assertArrayEquals(SongServer.bytes("/two.mp3"),
                Files.readAllBytes(new File(host.service.getFilePath(two)).toPath()));
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cachedUriIsNotFetchedAgainAndLeavesNoForeground() throws Exception {
        final String one = server.url("/one.mp3");
        // After fetch the song is cached, so the second DOWNLOAD request is expected to be
        // answered with ALREADY_IN_CACHE.
        fetch(one);
        host.send(download(one));
        host.runUntil(() -> !host.received("ALREADY_IN_CACHE").isEmpty());
        assertEquals(host.service.getFilePath(one),
                host.received("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        // The status stays READY and only one helper service was started, so no second fetch ran.
        assertEquals(CacheItem.Status.READY, status(one));
        assertEquals(1, host.startedServices.size());
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void webPageEndsInError() throws Exception {
        // A web page is expected to end in exactly one ERROR, leaving no file and nothing cached.
        final String page = server.url("/page.html");
        host.send(download(page));
        host.runUntil(() -> status(page) == CacheItem.Status.ERROR);
        assertEquals(1, host.received("ERROR").size());
        assertFalse(host.service.isInCache(page));
        assertFalse(new File(host.service.getFilePath(page)).exists());
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void offlineDownloadQueuesNothing() throws Exception {
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // Offline, startDownload returns false before it tracks the URI or starts any service.
        assertFalse(host.service.startDownload(server.url("/one.mp3")));
        assertFalse(host.service.isTracked(server.url("/one.mp3")));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void stoppingTheDownloaderCancels() throws Exception {
        final String one = server.url("/slow/one.mp3");
        host.send(download(one));
        host.runUntil(() -> status(one) == CacheItem.Status.DOWNLOADING);
        final ServiceController<?> downloader = host.startedServices.get(0);
        // Destroying the downloader mid-fetch sets its cancel flag. Its loop sees the flag once
        // the slow response resumes, and the song ends as CANCELLED.
        downloader.destroy();
        server.gate.countDown();
        host.runUntil(() -> status(one) == CacheItem.Status.CANCELLED);
        assertFalse(host.service.isInCache(one));
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFileOffline() throws Exception {
        final String one = server.url("/one.mp3");
        fetch(one);
        final String path = host.service.getFilePath(one);
        // deleting a local file needs no network
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        host.send(ServiceHost.action("DELETE").putExtra(EXTRA + "FROM_URI", one));
        host.runUntil(() -> !host.received("DELETED").isEmpty());
        // DELETED carries the path the file had, and afterwards the item is back to READY and no
        // longer in the cache.
        assertEquals(path, host.received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(host.service.isInCache(one));
        assertEquals(CacheItem.Status.READY, status(one));
    }

    @Test
    public void failedDeleteBroadcastsTheMessage() throws Exception {
        final String one = server.url("/one.mp3");
        fetch(one);
        final File file = new File(host.service.getFilePath(one));
        // a folder that holds a file can't be deleted like a song
        assertTrue(file.delete() && file.mkdir() && new File(file, "kept").createNewFile());
        // deleteCache returns true because the request was accepted; the failure arrives later as
        // an ERROR broadcast.
        assertTrue(host.service.deleteCache(one));
        host.runUntil(() -> !host.received("ERROR").isEmpty());
        assertEquals("Unable to delete file " + file.getPath(),
                host.received("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // After a failed delete, the item still counts as cached.
        assertTrue(host.service.isInCache(one));
    }
}
