/*
 * Checks two service behaviours through intents. First, a download that ends after LOAD_CACHE has
 * switched the current file is written into the file that was current when it started. Second, the
 * loader's MERGE_AND_DELETE folds another saved file into the current map, removing that file and
 * the song files it replaces. As in the save tests, it waits on broadcasts and file state with
 * runUntil. It clears the static map registry so the merge must read the file.
 */
package com.Telsato.Songofflinemusic;

import static com.Telsato.Songofflinemusic.ServiceHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Job 6, a download recorded in the cache file it was started for, and job 7, merge and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterMergeTest extends ServiceTestBase {

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        final String one = server.url("/one.mp3");
        // The service is expected to fire this immutable pending intent when the autoplay download
        // ends; its action is checked at the end.
        final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0,
                new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.send(named("LOAD_CACHE", "first"));
        host.send(download(one).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // Sent right after the download, with no runUntil between, so the switch to second happens
        // while one is still downloading.
        host.send(named("LOAD_CACHE", "second"));
        host.runUntil(() -> !host.received("DOWNLOADED").isEmpty());

        assertEquals(one, host.received("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        final String line = Files.readAllLines(host.app.getFileStreamPath("first").toPath()).get(0);
        // The line is tab-separated, starts with the URI, and carries the DOWNLOADED status
        // followed by true.
        assertTrue(line, line.startsWith(one + "\t") && line.contains("\tDOWNLOADED\ttrue\t"));
        // After the switch, the current map does not track one.
        assertFalse(host.service.isTracked(one));
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentOne() throws Exception {
        final String one = server.url("/one.mp3");
        final String two = server.url("/two.mp3");
        fetch(one);
        final String oldOnePath = host.service.getFilePath(one);
        host.send(named("SAVE_CACHE", "other"));
        host.runUntil(() -> !host.received("SAVED").isEmpty());
        // Clearing the map registered under other leaves the merge only the file to read.
        AudioCacheService.registerMap("other", null);

        // the current file fetches one again, into a new file, and two
        host.send(named("LOAD_CACHE", "current"));
        // OVERWRITE fetches one again into a new file, so the current map and the file other hold
        // different paths for one.
        host.send(download(one).putExtra(EXTRA + "OVERWRITE", true));
        host.send(download(two));
        host.runUntil(() -> host.service.isInCache(one) && host.service.isInCache(two));
        final String newOnePath = host.service.getFilePath(one);

        // Started through the app, the loader waits in the started-services queue until runUntil
        // runs it; action("") gives the bare ACTION prefix.
        host.app.startService(named("", "other").setClass(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.runUntil(() -> !host.received("LOADED").isEmpty()
                && !host.app.getFileStreamPath("other").exists());
        assertEquals("other", host.received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // After the merge the service still holds the very map registered as current.
        assertSame(host.service.cacheMap, AudioCacheService.getMap("current"));
        // Where both maps have one, the current path wins and the older song file is deleted, with
        // a DELETED broadcast carrying its path.
        assertEquals(newOnePath, host.service.getFilePath(one));
        assertTrue(host.service.isInCache(two));
        // The merged file is removed and its name is marked not found.
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "other"));
        assertFalse(new File(oldOnePath).exists());
        assertEquals(oldOnePath, host.received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));

        final int errors = host.received("ERROR").size();
        // Merging a name that has no file marks it not found without sending another ERROR.
        host.app.startService(named("", "gone").setClass(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.runUntil(() -> AudioCacheService.isMarkedNotFound(host.app, "gone"));
        assertEquals(errors, host.received("ERROR").size());
    }
}
