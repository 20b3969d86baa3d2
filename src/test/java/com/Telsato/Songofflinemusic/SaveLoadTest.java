/*
 * Checks, through intents alone, that the service writes its cache map to an app file and reads it
 * back. Downloads go through the base class's fetch, and SAVE_CACHE and LOAD_CACHE are sent
 * through the host. Each step then waits in runUntil until the matching SAVED, LOADED or ERROR
 * broadcast has been recorded. The tests also use the service's static map registry, clearing a
 * name with registerMap before another load. Short sleeps keep a status change apart in time from
 * the saver's write.
 */
package com.Telsato.Songofflinemusic;

import static com.Telsato.Songofflinemusic.ServiceHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Job 4, saving the cache map, and job 5, loading it, through the service's intents.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest extends ServiceTestBase {

    @Test
    public void savedMapLoadsInANewService() throws Exception {
        final String one = server.url("/one.mp3");
        final String two = server.url("/two.mp3");
        fetch(one);
        fetch(two);
        host.send(named("SAVE_CACHE", "songs"));
        host.runUntil(() -> !host.received("SAVED").isEmpty());
        final List<String> lines = Files.readAllLines(host.app.getFileStreamPath("songs").toPath());
        // Two fetched songs give one line each in the saved file.
        assertEquals(2, lines.size());
        // Kept so the load can be shown to restore the same stored path, not just the same URI.
        final String onePath = host.service.getFilePath(one);

        // Clearing the map registered under songs leaves the second service only the file to load
        // from.
        AudioCacheService.registerMap("songs", null);
        final ServiceHost next = new ServiceHost();
        next.send(named("LOAD_CACHE", "songs"));
        next.runUntil(() -> !next.received("LOADED").isEmpty());
        assertTrue(next.service.isInCache(one));
        assertTrue(next.service.isInCache(two));
        assertEquals(onePath, next.service.getFilePath(one));
    }

    @Test
    public void missingFileBecomesCurrentAndSavesOnlyWhenChanged() throws Exception {
        // Loading a name with no file answers ERROR, yet the SAVE_CACHE below has no FILENAME and
        // still saves as missing, so that name became the current file.
        host.send(named("LOAD_CACHE", "missing"));
        host.runUntil(() -> !host.received("ERROR").isEmpty());
        host.send(ServiceHost.action("SAVE_CACHE"));
        host.runUntil(() -> !host.received("SAVED").isEmpty());
        assertEquals("missing", host.received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // The save creates the file even though the map is empty.
        assertTrue(host.app.getFileStreamPath("missing").exists());

        // With ONLY_IF_CHANGED and no change since the last save, no saver is started, so the
        // app's started-services queue is still empty after the looper idles.
        host.send(ServiceHost.action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(host.app).getNextStartedService());

        // the end of the last download saves the current file by itself
        Thread.sleep(5);
        final String one = server.url("/one.mp3");
        fetch(one);
        host.runUntil(() -> host.received("SAVED").size() == 2);
        assertTrue(Files.readString(host.app.getFileStreamPath("missing").toPath()).contains(one));
        // Once the file has been saved, the name is no longer marked not found.
        assertFalse(AudioCacheService.isMarkedNotFound(host.app, "missing"));
    }

    @Test
    public void changeAfterTheSaverWroteIsSavedNextTime() throws Exception {
        final String one = server.url("/one.mp3");
        // A status set directly on the service, with no download, is the change that gets saved.
        host.service.setStatus(one, CacheItem.Status.QUEUED);
        host.send(named("SAVE_CACHE", "songs"));
        // the saver writes the file, and the status changes before its SAVED is delivered
        Robolectric.buildService(AudioCacheSaver.class, shadowOf(host.app).getNextStartedService())
                .create().startCommand(0, 1);
        final File file = host.app.getFileStreamPath("songs");
        // Polls for up to about 2000 ms until the saver has written something to the file.
        for (int i = 0; i < 2000 && file.length() == 0; i++) {
            Thread.sleep(1);
        }
        Thread.sleep(2);
        // This change lands after the write but before SAVED is delivered.
        host.service.setStatus(one, CacheItem.Status.ERROR);
        host.runUntil(() -> !host.received("SAVED").isEmpty());

        // This ONLY_IF_CHANGED save must still happen and contain ERROR, so a change made between
        // the write and SAVED is not counted as saved.
        host.send(named("SAVE_CACHE", "songs").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.runUntil(() -> host.received("SAVED").size() == 2);
        assertTrue(Files.readString(file.toPath()).contains("ERROR"));
    }
}
