/*
 * Keeps one record per URI in first-insertion order and turns the records to and from a
 * tab-separated text file. Getters hand out copies. Setters create a record the first time a URI
 * is touched, through item. merge folds a newer map in and deletes the files that are no longer
 * named. makeFileName and getDirectory touch only the disk, never the records, so they take no
 * lock.
 */
package com.Telsato.Songofflinemusic;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by URI. The service's worker threads use maps too, so every access to the items
 * holds the map's lock; listeners are called outside it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * volatile, so a listener set on one thread is seen by worker threads that call setStatus or
     * merge.
     */
    volatile AudioCacheController.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    /**
     * LinkedHashMap keeps the order in which URIs were first added. write emits lines in that
     * order, and read rebuilds it.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isTracked(final String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isInCache(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    /**
     * A copy of the item, or CacheItem.empty() for a URI that is not tracked.
     */
    public synchronized CacheItem getItem(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        // A copy means a caller's changes never reach the stored item. An untracked URI gets a
        // default item (READY, not downloaded, progress 0) rather than null.
        return item != null ? copy(item) : CacheItem.empty();
    }

    /**
     * The directory plus the item's file name, or "" when the item has no file name.
     */
    public synchronized String getFilePath(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        // An item created only through setStatus or setProgress still has the empty default
        // fileName, so it counts as having no file.
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /**
     * This app's folder under the public Music directory; it needs no Context.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();
    }

    /**
     * A name taken from the URI's last path segment that no file in the directory has yet. The
     * empty file is created at once, so a second song can't be given the same name.
     */
    public String makeFileName(final String fromUri) {
        final String segment = Uri.parse(fromUri).getLastPathSegment();
        // Example: a last segment "my song!.mp3" becomes "my_song_.mp3", with base "my_song_" and
        // extension ".mp3". A segment made only of dots, or no segment at all, becomes "audio". A
        // dot at index 0 is not taken as an extension.
        String name = segment == null ? "" : segment.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.replace(".", "").length() == 0) {
            name = "audio";
        }
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        final String directory = getDirectory();
        // Tries name, then base-1.ext, base-2.ext and so on. createNewFile is atomic, so only one
        // caller can create a given name. Example: with song.mp3 and song-1.mp3 present, the
        // result is song-2.mp3.
        for (int i = 1; ; i++) {
            try {
                if (new File(directory, name).createNewFile()) {
                    return name;
                }
            } catch (IOException e) {
                // the directory can't be written; the download reports the error
                return name;
            }
            name = base + "-" + i + extension;
        }
    }

    public synchronized void setFileName(final String fromUri, final String fileName) {
        item(fromUri).fileName = fileName;
    }

    /**
     * Creates the item when it is missing and tells the status listener.
     */
    public void setStatus(final String fromUri, final CacheItem.Status status) {
        synchronized (this) {
            item(fromUri).status = status;
        }
        // The volatile field is read once into a local, so the null check and the call use the
        // same listener.
        final AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setDownloaded(final String fromUri, final boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    public synchronized void setProgress(final String fromUri, final int progress) {
        item(fromUri).progress = progress;
    }

    /**
     * Takes in the other map's items, which are the newer ones. Where this map held a URI with
     * another file, that file is no longer used: it is deleted and reported to the delete
     * listener.
     */
    public void merge(final AudioCacheMap other) {
        final Map<String, CacheItem> incoming;
        synchronized (other) {
            // The other map's entries are copied under its own lock before this map's lock is
            // taken. The two locks are never held together, so two maps merging into each other
            // can't deadlock.
            incoming = new LinkedHashMap<>(other.items);
        }
        final Map<String, String> unusedPaths = new LinkedHashMap<>();
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                final CacheItem newItem = copy(entry.getValue());
                final CacheItem oldItem = items.put(entry.getKey(), newItem);
                // A file is marked for deletion only when the old item had a non-empty name that
                // differs from the new one. A matching name means the same file is kept.
                if (oldItem != null && oldItem.fileName.length() > 0
                        && !oldItem.fileName.equals(newItem.fileName)) {
                    unusedPaths.put(entry.getKey(),
                            new File(getDirectory(), oldItem.fileName).getAbsolutePath());
                }
            }
        }
        // Disk work and listener calls happen after the lock is released. A path that no longer
        // exists is skipped without a report.
        for (final Map.Entry<String, String> unused : unusedPaths.entrySet()) {
            final File file = new File(unused.getValue());
            if (file.exists()) {
                final boolean success = file.delete();
                final DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(unused.getKey(), unused.getValue(), success);
                }
            }
        }
    }

    /**
     * Writes the cache file: one line per item, with the URI, file name, status, downloaded flag
     * and progress separated by tabs.
     */
    public synchronized void write(final File file) throws IOException {
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(file), StandardCharsets.UTF_8))) {
            // read expects exactly these five fields in this order, and none of them may contain a
            // tab or a newline.
            for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.status.name()
                        + "\t" + item.downloaded + "\t" + item.progress + "\n");
            }
        }
    }

    /**
     * Reads a cache file that write made. Items that this map already tracks are newer than the
     * file and stay as they are.
     */
    public synchronized void read(final File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields. Example: "u\t\tREADY\tfalse\t0" splits
                // into five fields with an empty fields[1].
                final String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Not a cache file line: " + line);
                }
                final CacheItem item = new CacheItem();
                item.fileName = fields[1];
                // valueOf's IllegalArgumentException and parseInt's NumberFormatException (a
                // subclass of it) both become a format IOException here.
                try {
                    item.status = CacheItem.Status.valueOf(fields[2]);
                    item.progress = Integer.parseInt(fields[4]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Not a cache file line: " + line, e);
                }
                // parseBoolean never throws: anything other than "true", ignoring case, reads as
                // false.
                item.downloaded = Boolean.parseBoolean(fields[3]);
                // If a URI appears on more than one line, the first line wins.
                items.putIfAbsent(fields[0], item);
            }
        }
    }

    /**
     * Callers must hold the map's lock. A default item created here stays in the map.
     */
    private CacheItem item(final String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private static CacheItem copy(final CacheItem item) {
        final CacheItem copy = new CacheItem();
        copy.fileName = item.fileName;
        copy.status = item.status;
        copy.downloaded = item.downloaded;
        copy.progress = item.progress;
        return copy;
    }
}
