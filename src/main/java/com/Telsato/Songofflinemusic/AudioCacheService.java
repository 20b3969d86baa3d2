/*
 * Keeps the active audio cache map, which records for each URL its cached file, status and
 * download state, and a static registry of maps keyed by cache file name. Work arrives either as
 * intents in onStartCommand or as direct calls from bound clients. The service hands that work to
 * separate loader, saver, downloader and updater services and hears back from them through four
 * inner receivers on local broadcasts. Those receivers update the map, the in-flight download set
 * and counter, and the foreground notification, then rebroadcast AudioCache events. Change and
 * save timestamps decide whether the map is written again once downloads drain or the service is
 * destroyed.
 */
package com.Telsato.Songofflinemusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of the cache map and starting the cache loader and cache saver,
 * as well as downloading and deleting files from the cache directory.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * This channel carries both the worker services' events in and this service's AudioCache
     * events out. It is set in onCreate, so no broadcast helper may run before that.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created lazily and reused by every download and progress update. Each use overwrites its
     * content text and progress, so they must be set again every time.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Turns a map's delete result into a DELETED or ERROR broadcast. Every map that becomes
     * current is given this listener, including maps taken from the registry.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener
            = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String fromUri, final String toPath, final boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * The map that every controller method acts on. switchToFile and a merge-and-delete load
     * replace it, and onDestroy nulls it, which is why the accessors check for null. The
     * initializer can attach mapDeleteListener, declared above, but not mapStatusListener, which
     * is declared further down and is still null at this point; onCreate attaches that one.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    /**
     * Name of the cache file that the current map belongs to. SAVE_CACHE and LOAD_CACHE fall back
     * to it when no name is given. Each download is stamped with it, so the receivers can tell
     * whether a broadcast concerns the current map.
     */
    String currentFileName = "";
    /**
     * Static, so it outlives any one service instance. startSaver registers a map here before
     * starting the saver, which is given only the file name. A ConcurrentHashMap lets the static
     * accessors be called from any thread.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The four receivers are registered in onCreate and unregistered in onDestroy. The null checks
     * keep each from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name the loader was last started for. startLoader refuses another start for the same name
     * until a matching loader broadcast resets this to empty.
     */
    private String loadingFileName;
    /**
     * A load to run once the current save ends. Each saver outcome starts it and then clears it,
     * and a load of that name clears it as well.
     */
    private String pendingLoadName = "";
    /**
     * Name of the save in progress, or empty. startSaver drops a second save for the same name,
     * and the saver receiver reacts only to broadcasts carrying this name.
     */
    private String savingFileName;
    /**
     * isSaveNeeded compares these two. mapStatusListener and the loader receiver move
     * lastChangeTime, and only a SAVED broadcast moves lastSaveTime, to saveStartTime: a change
     * made while a save runs may be missing from the file, so it is still unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Example: a change at 1000, a save starting at 1005, another change at 1010. When SAVED
     * arrives, lastSaveTime becomes 1005, which is below 1010, so isSaveNeeded still returns true.
     */
    private long saveStartTime;
    /**
     * Counts downloads queued by download() that have not yet ended. The foreground notification
     * stays up while it is above zero. Each end handler decrements it, clamps it at zero, saves if
     * anything changed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URLs in flight. download() checks it so a repeated request returns true without starting
     * again, and the end handlers check it to decide whether an end is counted. It is set to null
     * rather than kept empty, so every reader checks for null.
     */
    private Set<String> downloadingUrls;

    // external status listener
    private AudioCacheController.StatusListener externalListener;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // download() calls NetworkChecker.isAvailable(), so this static context is set first. The
        // application context is used because it outlives the service.
        NetworkChecker.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O. The id must match the one
            // getNotificationBuilder passes. The channel is low importance, silent, badge-free and
            // hidden on the lock screen.
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already made a map, but a null or EMPTY one is replaced here. The
        // status listener is attached now because it was still null when the field initializer
        // ran.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusListener = mapStatusListener;
        // Each filter lists one worker's actions. Adding CATEGORY_DEFAULT lets broadcasts that
        // carry that category, as this service's own do, still match; an intent with no category
        // matches either way.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.Telsato.Songofflinemusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Telsato.Songofflinemusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Telsato.Songofflinemusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Telsato.Songofflinemusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Telsato.Songofflinemusic.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.Telsato.Songofflinemusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Telsato.Songofflinemusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Telsato.Songofflinemusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Reset together with registration, so a new instance accepts a save for any name.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.Telsato.Songofflinemusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Telsato.Songofflinemusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Telsato.Songofflinemusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Telsato.Songofflinemusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Same reset for the loader guard, so the first load of any name is accepted.
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.Telsato.Songofflinemusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Telsato.Songofflinemusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Telsato.Songofflinemusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM fall through without work, and
        // unknown actions are ignored.
        final String action = intent.getAction();
        if (action.equals("com.Telsato.Songofflinemusic.AudioCache.action.START")) {
        } else if (action.equals("com.Telsato.Songofflinemusic.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFileName. If both are empty,
            // startSaver ignores the empty name.
            String fileName = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only if a
            // change was stamped after the last completed save began.
            boolean isSaveNeeded = !intent.getBooleanExtra(
                    "com.Telsato.Songofflinemusic.extra.ONLY_IF_CHANGED", false) || isSaveNeeded();
            if (isSaveNeeded) {
                save(fileName);
            }
        } else if (action.equals("com.Telsato.Songofflinemusic.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // switchToFile makes the name current, so the LOADED handler applies the load.
            if (fileName != null && fileName.length() > 0) {
                // With merge false, an unregistered name gets a fresh map and its loader started
                // here, so the startLoader call below is then rejected by the loadingFileName
                // guard. A registered name becomes current with no loader started, so the call
                // below starts it.
                switchToFile(fileName, false);
            }
            // Does nothing for an empty name or a name already loading.
            startLoader(fileName);
        } else if (action.equals("com.Telsato.Songofflinemusic.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.Telsato.Songofflinemusic.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Telsato.Songofflinemusic.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Telsato.Songofflinemusic.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.Telsato.Songofflinemusic.extra.AUTOPLAY_INTENT");
            // The extras go straight to download(); its result is dropped, and the outcome is
            // reported through broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.Telsato.Songofflinemusic.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated just to receive a
        // null intent.
        return START_NOT_STICKY;
    }

    /**
     * Writes the current map to currentFileName, and does nothing if nothing changed since the
     * last save.
     */
    private void saveIfChanged() {
        // Runs from onDestroy and whenever the active download count reaches zero. It always
        // targets currentFileName.
        if (isSaveNeeded()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Unconditional; the caller decides whether a save is needed. The current map is always the
     * one written.
     */
    final void save(final String fileName) {
        startSaver(fileName, cacheMap);
    }

    private void startSaver(final String fileName, final AudioCacheMap newCacheMap) {
        // Empty names and null maps are skipped. So is a second request for the file already being
        // saved, which is dropped rather than queued.
        if (fileName != null && fileName.length() > 0
                && newCacheMap != null
                && !fileName.equals(savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registered before the start, so the saver, which receives only the name, can find
            // the map through getMap.
            registerMap(fileName, newCacheMap);
            intent.putExtra("com.Telsato.Songofflinemusic.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Stamped before the start. The SAVED handler copies it to lastSaveTime, so changes
            // made during the save still count as unsaved.
            saveStartTime = System.currentTimeMillis();
            // On Android O and later this uses startForegroundService, which obliges
            // AudioCacheSaver to call startForeground promptly.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoader(final String fileName) {
        // The guard stops a duplicate load of the name already loading; a load for any other name
        // replaces the guard value.
        if (fileName != null && fileName.length() > 0
                && !fileName.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Telsato.Songofflinemusic.extra.FILENAME", fileName);
            loadingFileName = fileName;
            // Started as a plain service, unlike the saver and the updater.
            startService(intent);
            // A started load satisfies the pending one of the same name, so it is not run again
            // after the next save.
            if (fileName.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    /**
     * A null map removes the entry and an empty name is ignored. The registry is created on first
     * use.
     */
    public static void registerMap(final String fileName, final AudioCacheMap newCacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (newCacheMap != null) {
                cacheMaps.put(fileName, newCacheMap);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    public static AudioCacheMap getMap(final String fileName) {
        // Returns null for an empty name, a registry that has not been created yet, or an unknown
        // name.
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    final void switchToFile(final String fileName, final boolean merge) {
        // Two cases. An unknown name gets a fresh, registered empty map and a loader to fill it. A
        // known name's map becomes current.
        final AudioCacheMap map = getMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = mapStatusListener;
            registerMap(fileName, cacheMap);
            // When LOADED later arrives for this name, switchToFile runs again with merge true and
            // takes whatever map is then registered under the name.
            startLoader(fileName);
        } else {
            // A registered map may have been made by another instance, so it is pointed at this
            // instance's listeners.
            map.deleteListener = mapDeleteListener;
            map.statusListener = mapStatusListener;
            // The registered map absorbs the entries of the map that was current. Nothing is
            // merged when both are the same object, or when merge is false.
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set in both cases, so sameMapFile checks, default save names and new download stamps all
        // follow the switch.
        currentFileName = fileName;
    }

    /**
     * The comparison is strict. A change stamped in the same millisecond as the save's start is
     * treated as saved.
     */
    private boolean isSaveNeeded() {
        // Example: lastChangeTime 1005 and lastSaveTime 1005 gives false, while 1006 against 1005
        // gives true.
        return lastChangeTime > lastSaveTime;
    }

    private void addDownloading(final String url) {
        // Created lazily because the end handlers drop the set to null once it is empty.
        if (downloadingUrls == null) {
            downloadingUrls = new ArraySet<>();
        }
        downloadingUrls.add(url);
    }

    final boolean isDownloading(final String url) {
        // False for a null URL or when nothing is in flight.
        return downloadingUrls != null && url != null && downloadingUrls.contains(url);
    }

    public final boolean startDownload(final String url) {
        // Same as download() with no overwrite and no autoplay; the result follows the same rules.
        return download(url, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel made in onCreate. Because it is ongoing and alerts
            // only once, progress updates refresh the notification quietly and the user cannot
            // swipe it away.
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    /**
     * @param fromUri the URL to download
     * @param overwrite if False and the file for the URL is already in the cache, only mark it
     *                  ready and broadcast that it is already cached.
     * @param autoplay passed to the downloader; if True, the autoplay intent is sent once the
     *                 download is finished.
     * @return True if the download was started or already done, otherwise false.
     */
    public final boolean download(final String fromUri, final boolean overwrite,
                                  final boolean autoplay, final PendingIntent autoplayIntent) {
        // Checked first, so a URL already in flight returns true before any cache or network check
        // and never bumps activeDownloads twice.
        if (isDownloading(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // The map can list a URL whose file has since vanished. Only an existing file takes
            // this shortcut; otherwise the code falls through and downloads again.
            if (!overwrite && cacheMap.isInCache(fromUri)) {
                final String cacheFilePath = cacheMap.getFilePath(fromUri);
                final File cacheFile = new File(cacheFilePath);
                if (cacheFile.exists()) {
                    // Marking the item READY changes its status, which also stamps lastChangeTime
                    // through mapStatusListener.
                    cacheMap.setStatus(
                            fromUri, CacheItem.Status.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.Telsato.Songofflinemusic.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.Telsato.Songofflinemusic.extra.FROM_URI", fromUri);
                    intent.putExtra("com.Telsato.Songofflinemusic.extra.TO_PATH", cacheFilePath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // Offline requests return false and leave the status unchanged.
            if (NetworkChecker.isAvailable()) {
                // Counted only here, where a download is queued: a cached or offline request
                // ends at once and would keep the notification up.
                final Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                // Called again for each download with the same id, which only updates the one
                // notification.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fromUri,
                        CacheItem.Status.QUEUED);
                final File dir = new File(cacheMap.getDirectory());
                // The result is ignored; mkdirs returns false when the directory already exists.
                dir.mkdirs();
                // The new name is stored before the path is read, so TO_PATH below points at the
                // new target file.
                final String fileName = cacheMap.makeFileName(fromUri);
                cacheMap.setFileName(fromUri, fileName);
                final Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
                fileDownloaderIntent.putExtra("com.Telsato.Songofflinemusic.extra.FROM_URI", fromUri);
                fileDownloaderIntent.putExtra(
                        "com.Telsato.Songofflinemusic.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                fileDownloaderIntent.putExtra("com.Telsato.Songofflinemusic.extra.ACCEPT_HEADER", "audio/*");
                fileDownloaderIntent.putExtra("com.Telsato.Songofflinemusic.extra.AUTOPLAY", autoplay);
                // The receivers compare this value on downloader broadcasts with currentFileName,
                // which may have changed by the time the download ends.
                fileDownloaderIntent.putExtra(
                        "com.Telsato.Songofflinemusic.extra.AUDIO_CACHE_FILENAME", currentFileName);
                fileDownloaderIntent.putExtra(
                        "com.Telsato.Songofflinemusic.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    fileDownloaderIntent.putExtra(
                            "com.Telsato.Songofflinemusic.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // Always false. The overwrite argument only decides whether the cached-file
                // shortcut above is skipped.
                fileDownloaderIntent.putExtra("com.Telsato.Songofflinemusic.extra.OVERWRITE", false);
                final ArrayList<String> unacceptableMimeTypes
                        = new ArrayList<>();
                // A text/html response, such as an error page, is rejected instead of being stored
                // as audio.
                unacceptableMimeTypes.add("text/html");
                fileDownloaderIntent.putStringArrayListExtra(
                        "com.Telsato.Songofflinemusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(fileDownloaderIntent);
                // The URL is added to the set only once the start has been handed off. The early
                // return above relies on it for the next request.
                addDownloading(fromUri);
                return true;
            }
        }
        return false;
    }

    public final boolean deleteCache(final String fromUri) {
        // Returns true whenever the URL is in the cache, even if the path is empty or deletion
        // later fails. The real outcome comes as a DELETED or ERROR broadcast.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0
                && cacheMap.isInCache(fromUri)) {
            final String path = cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    // Deletion runs through FileDeleter, and its callback applies the result to
                    // whatever cacheMap holds once it completes.
                    final FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override public final void onComplete(boolean successful) {
                            if (successful) {
                                // The item stays tracked. It is only marked not downloaded and
                                // READY, so it can be downloaded again.
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri,
                                        CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    fileDeleter.execute(path);
                } else {
                    // A file that is already missing updates the map at once, and no DELETED
                    // broadcast is sent.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri,
                            CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getCacheItem(final String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        // With no map, callers get an empty item instead of null.
        return CacheItem.empty();
    }

    public final boolean isTracked(final String fromUri) {
        return cacheMap != null && cacheMap.isTracked(fromUri);
    }

    public final boolean isInCache(final String fromUri) {
        return cacheMap != null && cacheMap.isInCache(fromUri);
    }

    public final void setDownloaded(final String fromUri, final boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    public final void setProgress(final String fromUri, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(final String fromUri, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final String getFilePath(final String fromUri) {
        // Empty string when no map exists.
        return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
    }

    /**
     * Each status change stamps lastChangeTime, so isSaveNeeded stays true until a save started
     * after that change completes.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String fromUri, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.Telsato.Songofflinemusic.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent by enum name, and the URI goes in the FILE extra.
            intent.putExtra("com.Telsato.Songofflinemusic.extra.STATUS", status.name());
            intent.putExtra("com.Telsato.Songofflinemusic.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(fromUri, status);
            }
        }
    };

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no worker broadcast reaches a service that is being
        // torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver registered the map in the static registry, so the saver can still reach it by
        // name after cacheMap is nulled below.
        saveIfChanged();
        if (cacheMap != null) {
            // A map can outlive the service in the static registry, so its callbacks into this
            // instance are removed.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Bound clients get this instance through ServiceBinder and call the controller methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Handles file downloader broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFileName = intent.getStringExtra(
                    "com.Telsato.Songofflinemusic.extra.AUDIO_CACHE_FILENAME");
            // Applies to the current map when the download was stamped with currentFileName. The
            // branches below also accept a URL the current map tracks.
            final boolean sameMapFile
                    = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
            if ("com.Telsato.Songofflinemusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (sameMapFile || cacheMap.isTracked(fromUri))) {
                    final String toPath = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // A URL from another instance or map may enter the set here without raising
                    // activeDownloads. The end handlers' clamp at zero keeps the counter from
                    // going negative.
                    addDownloading(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.Telsato.Songofflinemusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameMapFile || cacheMap.isTracked(fromUri)) {
                        final String toPath = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.TO_PATH");
                        // Both calls go through the map, and the status change stamps
                        // lastChangeTime, so the save at the end of the drain sees a change.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra(
                                "com.Telsato.Songofflinemusic.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent
                                    = intent.getParcelableExtra("com.Telsato.Songofflinemusic.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException, which is
                                    // swallowed, so autoplay is simply skipped.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URL leaves the set, since isDownloading would be
                        // false afterwards.
                        final boolean counted = sameMapFile || isDownloading(fromUri);
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two downloads in flight give a count of 2. The first DOWNLOADED
                        // leaves 1 and the notification stays. The second reaches 0, saves if
                        // changed and removes the notification.
                        if (counted) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Also runs when the current map tracked the URL. Such a download then updates
                    // both the current map and, through the updater, the file it was started for.
                    if (!sameMapFile) {
                        // Let the updater record the download in the cache file it was started for.
                        final String path = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.TO_PATH");
                        if (audioCacheFileName == null
                                || audioCacheFileName.isEmpty()
                                || fromUri == null
                                || fromUri.isEmpty()
                                || path == null
                                || path.isEmpty()) {
                            // Returns from the whole onReceive, which is harmless because each
                            // broadcast carries one action.
                            return;
                        }
                        final Intent updaterIntent = new Intent(
                                "com.Telsato.Songofflinemusic.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        // All downloader extras are copied first; the file name, KEY and PATH are
                        // then set explicitly.
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.Telsato.Songofflinemusic.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        updaterIntent.putExtra("com.Telsato.Songofflinemusic.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.Telsato.Songofflinemusic.extra.PATH", path);
                        ContextCompat.startForegroundService(
                                AudioCacheService.this, updaterIntent);
                    }
                }
            }
            if ("com.Telsato.Songofflinemusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (sameMapFile || cacheMap.isTracked(fromUri))) {
                    final long progressBytes = intent.getLongExtra(
                            "com.Telsato.Songofflinemusic.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra(
                            "com.Telsato.Songofflinemusic.extra.TOTAL_BYTES", 0L);
                    final String toPath = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.TO_PATH");

                    // file name part of the path, after the last '/' or else '\'
                    String shortToPath = "";
                    if (toPath != null) {
                        int start = toPath.lastIndexOf('/');
                        if (start < 0) {
                            start = toPath.lastIndexOf('\\');
                        }
                        if (start >= 0) {
                            shortToPath = toPath.substring(
                                    start + 1);
                        } else {
                            shortToPath = toPath;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(shortToPath)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.Telsato.Songofflinemusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (sameMapFile || cacheMap.isTracked(fromUri))) {
                    // Counted and released the same way as DOWNLOADED, but with no broadcast and
                    // no autoplay.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (sameMapFile || isDownloading(fromUri)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.Telsato.Songofflinemusic.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (sameMapFile || cacheMap.isTracked(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    final String errorMessage = intent.getStringExtra(
                            "com.Telsato.Songofflinemusic.extra.ERROR_MESSAGE");
                    // A message goes out with the URI as FILE. Without a message, a generic ERROR
                    // is sent with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (sameMapFile || isDownloading(fromUri)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles cache loader broadcasts.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // LOADED has two modes. MERGE_AND_DELETE folds another cache file into the current
            // map. A plain load makes the loaded file's map current.
            final String action = intent.getAction();
            if ("com.Telsato.Songofflinemusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String audioCacheFileName
                        = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.FILENAME");
                if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
                    if (intent.getBooleanExtra("com.Telsato.Songofflinemusic.extra.MERGE_AND_DELETE", false)) {
                        boolean mergeAndDeleteComplete = false;
                        // Merging the current file into itself is skipped, and so is a name that
                        // has no registered map. Neither sends a broadcast.
                        if (!audioCacheFileName.equals(currentFileName)) {
                            final AudioCacheMap loadedMap = getMap(audioCacheFileName);
                            if (loadedMap != null) {
                                loadedMap.deleteListener = mapDeleteListener;
                                loadedMap.statusListener = mapStatusListener;
                                if (loadedMap != cacheMap) {
                                    if (cacheMap != null) {
                                        // The loaded map takes in the current entries and becomes
                                        // current under currentFileName, not under its own name.
                                        loadedMap.merge(cacheMap);
                                    }
                                }
                                cacheMap = loadedMap;
                                registerMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache files live.
                                final File audioCacheFile = getFileStreamPath(audioCacheFileName);
                                final String audioCacheFilePath = audioCacheFile.getAbsolutePath();
                                // delete the merged cache file
                                if (audioCacheFile.exists()) {
                                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override public final void onComplete(boolean successful) {}
                                    });
                                    fileDeleter.execute(audioCacheFilePath);
                                }
                                // The source is flagged as not found and dropped from the
                                // registry, so its name no longer yields a map.
                                markNotFound(AudioCacheService.this, audioCacheFileName);
                                cacheMaps.remove(audioCacheFileName);
                                mergeAndDeleteComplete = true;
                            }
                        }
                        if (mergeAndDeleteComplete) {
                            // Stamped so the next save writes the merged map. The broadcast names
                            // the source file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(audioCacheFileName);
                        }
                    } else {
                        // A LOADED for a file the service has since switched away from is ignored.
                        if (audioCacheFileName.equals(currentFileName)) {
                            // With merge true, the registered map absorbs the entries of the map
                            // that was current, such as items added while the load ran.
                            switchToFile(audioCacheFileName, true);
                            if (audioCacheFileName.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(audioCacheFileName);
                            loadingFileName = "";
                        }
                    }
                }
            }
            if ("com.Telsato.Songofflinemusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String audioCacheFileName = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.FILENAME");
                // Only the load in progress is reported as cancelled; stale names are ignored.
                if (audioCacheFileName != null && audioCacheFileName.equals(loadingFileName)) {
                    broadcastCancelled(audioCacheFileName);
                    loadingFileName = "";
                }
            }
            if ("com.Telsato.Songofflinemusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String audioCacheFileName = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.Telsato.Songofflinemusic.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing merge source is only recorded in preferences, where
                    // isMarkedNotFound can find it. No broadcast is sent.
                    markNotFound(AudioCacheService.this, audioCacheFileName);
                } else {
                    if (audioCacheFileName != null && audioCacheFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.Telsato.Songofflinemusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String audioCacheFileName = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.Telsato.Songofflinemusic.extra.MERGE_AND_DELETE", false);
                // Errors during merge-and-delete are silent. Other errors are reported only for
                // the load in progress.
                if (!mergeAndDelete && audioCacheFileName != null
                        && audioCacheFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles cache saver broadcasts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Only the save in progress is handled. All three outcomes clear the guard and start
            // any pending load, but only SAVED moves lastSaveTime, so after a cancel or error the
            // changes stay unsaved.
            if ("com.Telsato.Songofflinemusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String audioCacheFileName = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.FILENAME");
                if (audioCacheFileName != null && audioCacheFileName.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(audioCacheFileName);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        // startLoader clears the name itself when it starts. The explicit clear
                        // also drops it when startLoader refused because that name was already
                        // loading.
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            if ("com.Telsato.Songofflinemusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String audioCacheFileName = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.FILENAME");
                if (audioCacheFileName != null && audioCacheFileName.equals(savingFileName)) {
                    broadcastCancelled(audioCacheFileName);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            if ("com.Telsato.Songofflinemusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String audioCacheFileName = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.FILENAME");
                if (audioCacheFileName != null && audioCacheFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles cache updater broadcasts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // The updater reports a download recorded in a cache file other than the current one;
            // KEY is the URL.
            if ("com.Telsato.Songofflinemusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra(
                            "com.Telsato.Songofflinemusic.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra(
                            "com.Telsato.Songofflinemusic.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent
                                = intent.getParcelableExtra(
                                        "com.Telsato.Songofflinemusic.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // If the current map did not track the URL, the DOWNLOADED handler left the
                    // set and counter alone, so the download is counted down here. If it was
                    // tracked, that handler already removed it, and only the broadcast is sent.
                    final boolean counted = isDownloading(key);
                    if (counted) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.Telsato.Songofflinemusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.KEY");
                // Only releases the count: no status change and no broadcast.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (downloadingUrls != null) {
                        downloadingUrls.remove(key);
                        if (downloadingUrls.isEmpty()) {
                            downloadingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.Telsato.Songofflinemusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.Telsato.Songofflinemusic.extra.KEY");
                // Same as CANCELLED: the error is not rebroadcast, and only the count is released.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (downloadingUrls != null) {
                        downloadingUrls.remove(key);
                        if (downloadingUrls.isEmpty()) {
                            downloadingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Sent both for the current map and after the updater records a download elsewhere.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.Telsato.Songofflinemusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Telsato.Songofflinemusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.Telsato.Songofflinemusic.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for every DOWNLOADING broadcast the current map accepts.
     */
    private void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.Telsato.Songofflinemusic.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Telsato.Songofflinemusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.Telsato.Songofflinemusic.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load and after a merge-and-delete; the latter names the merged source
     * file.
     */
    final void broadcastLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.Telsato.Songofflinemusic.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Telsato.Songofflinemusic.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only when the SAVED broadcast matches the save in progress.
     */
    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.Telsato.Songofflinemusic.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Telsato.Songofflinemusic.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations, so listeners tell them apart only by the name.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.Telsato.Songofflinemusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Telsato.Songofflinemusic.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.Telsato.Songofflinemusic.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Telsato.Songofflinemusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.Telsato.Songofflinemusic.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is set to an empty string, so listeners reading it get "" rather than null.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.Telsato.Songofflinemusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Telsato.Songofflinemusic.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra carries the first argument. mapDeleteListener, deleteCache and the
     * downloader's ERROR handler pass a URI there.
     */
    final void broadcastErrorMessage(final String fileName, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.Telsato.Songofflinemusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Telsato.Songofflinemusic.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Telsato.Songofflinemusic.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stored as "notfound_" plus the name in this service's private preferences. apply() writes
     * asynchronously, and nothing in this class clears the flag.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences settings = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    final String key = "notfound_" + fileName;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The name must be non-null: it is dereferenced without a check. An empty name returns false.
     */
    static boolean isMarkedNotFound(final Context context, final String fileName) {
        if (fileName.length() > 0) {
            final SharedPreferences settings = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                final String key = "notfound_" + fileName;
                return settings.getBoolean(key, false);
            }
        }
        return false;
    }
}
