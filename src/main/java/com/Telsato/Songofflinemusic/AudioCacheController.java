/*
 * Declares the listener told of each status change of a cached URI.
 */
package com.Telsato.Songofflinemusic;

/**
 * What AudioCacheService offers as the controller of the audio cache.
 */
public interface AudioCacheController {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
