/*
 * A mutable record of one URI's cache state. Its defaults (no file, READY, not downloaded,
 * progress 0) are what getItem returns for an untracked URI.
 */
package com.Telsato.Songofflinemusic;

/**
 * What the cache knows of one URI: the name of its file in the cache directory, its status,
 * whether the file has been downloaded, and the download progress.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public Status status = Status.READY;
    public boolean downloaded;
    /**
     * Holds whatever setProgress or read supplies; nothing here limits its range.
     */
    public int progress;

    /**
     * A new item that no map holds, for a URI that is not tracked.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
