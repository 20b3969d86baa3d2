/*
 * Loads one cache file into the shared map registry on a worker thread, one run per start.
 * onStartCommand reads the extras on the calling thread. The worker reads the file into the map
 * already registered under that name, or into a fresh map, then broadcasts the outcome and ends
 * only this start. Nothing is returned to the caller: results arrive only through local
 * broadcasts.
 */
package com.Telsato.Songofflinemusic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME into the map registered under that name, registering a new
 * map when none is, on a worker thread. Broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and the MERGE_AND_DELETE of its start intent.
 */
public class AudioCacheLoader extends Service {

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String fileName = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra(
                "com.Telsato.Songofflinemusic.extra.MERGE_AND_DELETE", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "LOADED";
                final File file = getFileStreamPath(fileName);
                if (!file.exists()) {
                    result = "FILE_NOT_FOUND";
                } else {
                    // Reading into a registered map keeps every item it already tracks, because
                    // read leaves existing URIs as they are. A fresh map is registered only after
                    // its read succeeds, so a failed read never registers a half-filled map.
                    final AudioCacheMap registeredMap = AudioCacheService.getMap(fileName);
                    final AudioCacheMap map = registeredMap != null
                            ? registeredMap : new AudioCacheMap(null);
                    try {
                        map.read(file);
                        if (registeredMap == null) {
                            AudioCacheService.registerMap(fileName, map);
                        }
                    } catch (IOException e) {
                        result = "ERROR";
                    }
                }
                final Intent reply = new Intent("com.Telsato.Songofflinemusic.AudioCacheLoader.broadcast." + result);
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.putExtra("com.Telsato.Songofflinemusic.extra.FILENAME", fileName);
                reply.putExtra("com.Telsato.Songofflinemusic.extra.MERGE_AND_DELETE", mergeAndDelete);
                LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(reply);
                // stopSelf(startId) ends the service only when this is the newest start. A load
                // that finishes early therefore doesn't stop a later one still running.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
