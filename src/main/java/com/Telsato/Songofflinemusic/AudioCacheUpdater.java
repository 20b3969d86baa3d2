/*
 * Writes one finished download into a cache file on a worker thread, in the foreground like the
 * saver. If a map is registered under the name, it is updated, so the in-memory state and the file
 * agree. Otherwise a private map is built from the file, updated and written back. The reply
 * copies every extra of the start intent, so the receiver gets KEY and PATH back.
 */
package com.Telsato.Songofflinemusic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, saved at PATH) in the cache file AUDIO_CACHE_FILENAME that it
 * was started for, when another file has become current: in the map registered under that name,
 * else in the file read from disk. Writes the file, then broadcasts SAVED, or ERROR, with the
 * extras of its start intent.
 */
public class AudioCacheUpdater extends Service {

    private static final int NOTIFICATION_ID = 3;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // started with startForegroundService, so it has to enter the foreground
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String fileName = intent.getStringExtra(
                        "com.Telsato.Songofflinemusic.extra.AUDIO_CACHE_FILENAME");
                final String key = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.KEY");
                final String path = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.PATH");
                String result = "SAVED";
                // getFileStreamPath resolves the name inside the app's private files directory.
                final File file = getFileStreamPath(fileName);
                try {
                    AudioCacheMap map = AudioCacheService.getMap(fileName);
                    if (map == null) {
                        // This map is never registered and lives only for this write. A missing
                        // file just leaves it empty before the key is added.
                        map = new AudioCacheMap(null);
                        if (file.exists()) {
                            map.read(file);
                        }
                    }
                    // Only the last name is stored, because getFilePath joins it back onto the
                    // cache directory. Example: PATH /x/start.mp3 stores start.mp3.
                    map.setFileName(key, new File(path).getName());
                    map.setDownloaded(key, true);
                    // setStatus runs last because it notifies the status listener, and by then the
                    // file name and the downloaded flag are already set.
                    map.setStatus(key, CacheItem.Status.DOWNLOADED);
                    map.write(file);
                } catch (IOException e) {
                    result = "ERROR";
                }
                final Intent reply = new Intent("com.Telsato.Songofflinemusic.AudioCacheUpdater.broadcast." + result);
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.putExtras(intent);
                LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(reply);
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
