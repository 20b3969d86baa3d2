/*
 * Saves one registered map to its cache file, running as a foreground service. A worker thread
 * looks up the map by FILENAME, writes it into the app's private files, broadcasts the outcome
 * with FILENAME, and ends this start. A missing map follows the same ERROR path as a failed write,
 * because it is thrown as an IOException inside the try.
 */
package com.Telsato.Songofflinemusic;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name on a worker thread,
 * then broadcasts SAVED, or ERROR when it can't.
 */
public class AudioCacheSaver extends Service {

    /**
     * Differs from the updater's id 3, so the two services' notifications don't replace each
     * other.
     */
    private static final int NOTIFICATION_ID = 2;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // started with startForegroundService, so it has to enter the foreground
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        final String fileName = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.FILENAME");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "SAVED";
                final AudioCacheMap map = AudioCacheService.getMap(fileName);
                try {
                    if (map == null) {
                        throw new IOException("No cache map is registered under " + fileName);
                    }
                    map.write(getFileStreamPath(fileName));
                } catch (IOException e) {
                    result = "ERROR";
                }
                final Intent reply = new Intent("com.Telsato.Songofflinemusic.AudioCacheSaver.broadcast." + result);
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.putExtra("com.Telsato.Songofflinemusic.extra.FILENAME", fileName);
                LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(reply);
                // stopSelf(startId) ends the service, and with it the foreground state, only when
                // this is the newest start. Saves started later keep running.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * The notification that the saver and the updater show while they write a cache file, on
     * the "audio_cache" channel that AudioCacheService creates.
     */
    static Notification foregroundNotification(final Context context) {
        // The "audio_cache" channel must exist before this is posted. setOngoing keeps the
        // notification from being dismissed while the write runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .build();
    }
}
