/*
 * Runs against real URLs. It queues every song and waits until each has ended and the automatic
 * save has arrived. It then saves once more before printing the results.
 */
package com.Telsato.Songofflinemusic;

import static com.Telsato.Songofflinemusic.ServiceHost.EXTRA;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The README's example, with Robolectric as Android: starts AudioCacheService, loads the cache
 * file -DcacheFile (default "songs"), downloads each URL of -Dsongs (comma-separated), prints
 * every AudioCache broadcast, then saves the cache and prints where the file and the songs are.
 * Run it with -Dtest=CacheExample; the plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheExample {

    @Test
    public void run() throws Exception {
        final String cacheFile = System.getProperty("cacheFile", "songs");
        final List<String> songs = new ArrayList<>();
        // Blank entries are dropped, so an empty -Dsongs runs with no downloads at all.
        for (String url : System.getProperty("songs", "").split(",")) {
            if (!url.trim().isEmpty()) {
                songs.add(url.trim());
            }
        }
        final ServiceHost host = new ServiceHost();
        host.send(ServiceHost.action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", cacheFile));
        for (String url : songs) {
            host.send(ServiceHost.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        }
        // A song has ended in any of these three states. Waiting for all songs plus one SAVED
        // (none when there are no songs) makes sure the automatic save has landed before the
        // explicit one.
        final List<CacheItem.Status> ended = Arrays.asList(CacheItem.Status.DOWNLOADED,
                CacheItem.Status.ERROR, CacheItem.Status.CANCELLED);
        // the end of the last download saves the current cache file by itself
        host.runUntil(() -> songs.stream().allMatch(url -> ended.contains(
                host.service.getCacheItem(url).status))
                && host.received("SAVED").size() >= (songs.isEmpty() ? 0 : 1));
        // Counting the SAVED broadcasts so far lets the next wait tell the explicit save's reply
        // apart from the automatic one.
        final int saved = host.received("SAVED").size();
        host.send(ServiceHost.action("SAVE_CACHE"));
        host.runUntil(() -> host.received("SAVED").size() > saved);

        for (Intent intent : host.broadcasts) {
            final StringBuilder line = new StringBuilder(
                    intent.getAction().substring(ServiceHost.BROADCAST.length()));
            for (String key : intent.getExtras().keySet()) {
                line.append(' ').append(key.replace(EXTRA, "")).append('=')
                        .append(intent.getExtras().get(key));
            }
            System.out.println("broadcast " + line);
        }
        final File file = host.app.getFileStreamPath(cacheFile);
        System.out.println("cache file " + file + ":");
        for (String line : Files.readAllLines(file.toPath())) {
            System.out.println("  " + line);
        }
        for (String url : songs) {
            // getFilePath gives "" for a URI with no file name, and the length of that File then
            // prints as 0.
            final File song = new File(host.service.getFilePath(url));
            System.out.println("song " + url + " -> " + song + " (" + song.length() + " bytes)");
        }
    }
}
