/*
 * Downloads over HTTP with one thread per start. All threads share a cancel flag and a count of
 * running fetches. Each fetch checks the status code and content type, streams the body to TO_PATH
 * with a progress broadcast per buffer, and deletes the partial file on error or cancel. The last
 * fetch to finish stops the service. onDestroy sets the flag, and every running loop sees it
 * before its next write.
 */
package com.Telsato.Songofflinemusic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Fetches FROM_URI into TO_PATH on a worker thread per start, and reports through local
 * broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, and CANCELLED when the service is
 * stopped during a fetch. Each broadcast carries every extra of its start intent.
 */
public class FileDownloader extends Service {

    private volatile boolean cancelled;
    /**
     * Guarded by the service's monitor. Counts the starts whose fetch has not returned yet.
     */
    private int runningFetches;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        synchronized (this) {
            // Counted before the thread starts, so a fetch that ends quickly can't bring the count
            // to zero while this start is still pending.
            runningFetches++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(intent);
                synchronized (FileDownloader.this) {
                    runningFetches--;
                    // After a cancel, onDestroy has already run, so stopSelf is skipped.
                    if (runningFetches == 0 && !cancelled) {
                        stopSelf();
                    }
                }
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    private void fetch(final Intent start) {
        final String fromUri = start.getStringExtra("com.Telsato.Songofflinemusic.extra.FROM_URI");
        final String toPath = start.getStringExtra("com.Telsato.Songofflinemusic.extra.TO_PATH");
        final String accept = start.getStringExtra("com.Telsato.Songofflinemusic.extra.ACCEPT_HEADER");
        final List<String> unacceptableMimeTypes = start.getStringArrayListExtra(
                "com.Telsato.Songofflinemusic.extra.UNACCEPTABLE_MIME_TYPES");
        broadcast(message("DOWNLOADING", start));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails, and the partial file is removed through fail.
            if (code < 200 || code > 299) {
                fail(start, toPath, "HTTP " + code + " for " + fromUri);
                return;
            }
            final String contentType = connection.getContentType();
            // Parameters are cut off and the case is folded before the lookup. Example:
            // "Text/HTML; charset=utf-8" becomes "text/html", and a missing header becomes "".
            final String mimeType = contentType == null ? ""
                    : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                fail(start, toPath, "Unacceptable content type " + mimeType + " for " + fromUri);
                return;
            }
            // -1 when the response gives no length; that -1 is broadcast unchanged as TOTAL_BYTES.
            final long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(toPath)) {
                final byte[] buffer = new byte[8192];
                int count;
                // The flag is checked after each read, so a cancel takes effect within one
                // 8192-byte buffer. The buffer read just after the cancel is dropped, not written.
                while ((count = in.read(buffer)) != -1 && !cancelled) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    final Intent progress = message("PROGRESS", start);
                    progress.putExtra("com.Telsato.Songofflinemusic.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.Telsato.Songofflinemusic.extra.TOTAL_BYTES", totalBytes);
                    broadcast(progress);
                }
            }
            // The streams are closed before the partial file is deleted.
            if (cancelled) {
                new File(toPath).delete();
                broadcast(message("CANCELLED", start));
            } else {
                broadcast(message("DOWNLOADED", start));
            }
        } catch (IOException e) {
            // Failures to connect, read or write all end here, with the exception's text as the
            // message.
            fail(start, toPath, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Drops what was written of the file and broadcasts ERROR with the message.
     */
    private void fail(final Intent start, final String toPath, final String errorMessage) {
        // toPath is null when the extra is missing, and the delete is skipped then.
        if (toPath != null) {
            new File(toPath).delete();
        }
        final Intent error = message("ERROR", start);
        error.putExtra("com.Telsato.Songofflinemusic.extra.ERROR_MESSAGE", errorMessage);
        broadcast(error);
    }

    private static Intent message(final String name, final Intent start) {
        final Intent intent = new Intent("com.Telsato.Songofflinemusic.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the start extras lets a receiver match each broadcast to its download by
        // FROM_URI and TO_PATH.
        intent.putExtras(start);
        return intent;
    }

    private void broadcast(final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
