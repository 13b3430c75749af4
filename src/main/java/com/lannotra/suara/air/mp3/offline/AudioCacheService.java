package com.lannotra.suara.air.mp3.offline;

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

/** A service that coordinates audio cache file management. */
public class AudioCacheService extends Service implements AudioCacheListener {

    // the current cache file
    private String currentFilename = "";

    // filenames for asynchronous background file loading
    private String nextFilename = "";
    private String loadFilename;

    // filename for asynchronous saving
    private String saveFilename;

    // optional status listener
    private AudioCacheListener.StatusListener listener;

    // broadcast receiver and local broadcast manager
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // delete callback tells listeners if a cached file has been deleted
    private AudioCacheMap.DeleteCallback cacheMapCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String key, String path, boolean isDeleted) {
            if (isDeleted) {
                // file delete succeeded
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                // file delete failed
                AudioCacheService.this.broadcastErrorFor(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // the cache map of the current file
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapCallback);

    // timestamps to determine changes since last save
    private long lastSaveTime, lastChangeTime;

    // URIs with downloads in progress
    private Set<String> pendingUris;

    // count of active downloads
    private int activeDownloads;

    // cache maps by cache file name
    private static Map<String, AudioCacheMap> cacheMaps;

    // foreground service status notifications
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public void onCreate() {
        super.onCreate();

        // get a local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // get the notification manager
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create the notification channel
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // set the lockscreen visibility
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // register the channel
            notificationManager.createNotificationChannel(channel);
        }

        // recreate the map if missing or the shared empty map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheMapCallback);
        }
        // attach the status listener
        cacheMap.statusListener = statusCallback;

        // create the downloader broadcast receiver and intent filter
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter =
                    new IntentFilter("com.example.suara.air.mp3.offline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.suara.air.mp3.offline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.suara.air.mp3.offline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.suara.air.mp3.offline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.suara.air.mp3.offline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            // register the downloader broadcast receiver
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        // create the saver broadcast receiver and intent filter
        if (saverReceiver == null) {
            IntentFilter saverFilter =
                    new IntentFilter("com.example.suara.air.mp3.offline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.suara.air.mp3.offline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.suara.air.mp3.offline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            // register the saver broadcast receiver
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver,
                        saverFilter);
                saveFilename = "";
            }
        }

        // create the loader broadcast receiver and intent filter
        if (loaderReceiver == null) {
            IntentFilter loaderFilter =
                    new IntentFilter("com.example.suara.air.mp3.offline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.suara.air.mp3.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.suara.air.mp3.offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.suara.air.mp3.offline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            // register the loader broadcast receiver
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver,
                        loaderFilter);
                loadFilename = "";
            }
        }

        // create the cache updater broadcast receiver and intent filter
        if (updaterReceiver == null) {
            IntentFilter updaterFilter =
                    new IntentFilter("com.example.suara.air.mp3.offline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.suara.air.mp3.offline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.suara.air.mp3.offline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            // register the updater broadcast receiver
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver,
                        updaterFilter);
            }
        }
    }

    /** Called each time the service is started.
     * @param intent Provides the action, status filename, download paths, etc.
     * @param flags Startup flags.
     * @param startId A unique id of this start request.
     * @return A code indicating whether the service should be stopped and then restarted automatically. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // get the service activity
        final String action = intent.getAction();

        if (action.equals("com.example.suara.air.mp3.offline.AudioCache.action.START")) {

        } else if (action.equals("com.example.suara.air.mp3.offline.AudioCache.action.SAVE_CACHE")) {
            // get the filename to save, falling back to the current file
            String filename = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                // saving current file only
                filename = currentFilename;
            }
            // get the save-if-changed attribute
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.suara.air.mp3.offline.extra.ONLY_IF_CHANGED",
                    false);

            if (!onlyIfChanged || this.isChangedSinceSave()) {
                save(filename);
            }
        } else if (action.equals("com.example.suara.air.mp3.offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                // loading current file only
                filename = currentFilename;
            }

            startLoading(filename);

        } else if (action.equals("com.example.suara.air.mp3.offline.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.example.suara.air.mp3.offline.AudioCache.action.DOWNLOAD")) {
            // get download parameters
            String fromUri = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra(
                    "com.example.suara.air.mp3.offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.example.suara.air.mp3.offline.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra(
                    "com.example.suara.air.mp3.offline.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.example.suara.air.mp3.offline.AudioCache.action.DELETE")) {
            // get delete parameters
            final String fromUri = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.FROM_URI");

            // launch the async delete task
            deleteFromCache(fromUri);
        }

        return START_NOT_STICKY;
    }

    private void saveIfChanged() {
        // compare the timestamps
        if (isChangedSinceSave()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    private void save(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Skips a save when there is no filename, no map, or a save of the same file is still in
     * flight. saveFilename marks the save in flight until the saver receiver clears it.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if ((filename != null && filename.length() > 0) &&
                cacheMap != null &&
                !filename.equals(saveFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // save the map in static storage
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.example.suara.air.mp3.offline.extra.FILENAME", filename);

            // Set before launching so that a second request for the same file, arriving while this
            // one runs, is dropped by the check above.
            saveFilename = filename;
            // launch the async save task
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * loadFilename stops a second load of the same file while one is already running. It is
     * cleared by the loader receiver on LOADED, CANCELLED or a failed load.
     */
    void startLoading(String filename) {
        // skip a file that is already loading
        if ((filename != null && filename.length() > 0) &&
                !filename.equals(loadFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.suara.air.mp3.offline.extra.FILENAME", filename);
            loadFilename = filename;
            this.startService(intent);
            // A file queued in nextFilename is no longer queued once its load has started, so it
            // is not loaded twice when a save finishes.
            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    /**
     * The static map outlives any single service instance in the process, so saver and loader can
     * reach a map by filename. A null map removes the entry. An empty or null key is ignored.
     */
    public static void putCacheMap(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            // Created lazily. It is concurrent because the saver may read entries while the
            // service writes them.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an empty key, before any map was stored, or when no map exists for the key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0) {
            return cacheMaps != null ? cacheMaps.get(key) : null;
        } else {
            return null;
        }
    }

    /**
     * Starts a background load of another cache file that will be merged into the current map,
     * after which its file is deleted (see the LOADED branch of the loader receiver). Throws on a
     * null filename.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            // skip loading if file previously not found
            boolean isNotFound = false;
            int len = filename.length();
            SharedPreferences prefs;
            if (len > 0) {
                prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // A file once reported missing, or already merged, is flagged in preferences
                    // under "notfound_" plus its name, so it is never loaded again.
                    isNotFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            // Merging the current file into itself is skipped.
            if (!isNotFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.suara.air.mp3.offline.extra.FILENAME", filename);
                intent.putExtra("com.example.suara.air.mp3.offline.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * Makes filename the current cache. When no map is stored for it yet, an empty map is
     * registered at once and filled by a background load. When a map is stored, it is reused with
     * this service's callbacks attached again.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // No stored map: a fresh map keeps status updates working while the load runs.
        if (map == null) {
            // data unavailable
            cacheMap = new AudioCacheMap(cacheMapCallback);
            // attach the status listener
            cacheMap.statusListener = statusCallback;
            // save the map in static storage
            AudioCacheService.putCacheMap(filename, cacheMap);
            // start loading data from storage
            this.startLoading(filename);
        } else {
            // data available
            map.deleteCallback = cacheMapCallback;
            // attach the status listener
            map.statusListener = statusCallback;

            // merge all previously cached statuses into the new map
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set last so that broadcasts received during selection are still compared against the
        // previous file.
        currentFilename = filename;
    }

    /**
     * Switching to the current file does nothing. With no previous file, the existing map's
     * statuses are carried into the new one. Otherwise the old file is stored and saved first, and
     * the new map starts without merging. Throws on a null filename.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    // same file, ignore
                    return;
                } else if (currentFilename == null || currentFilename.length() <= 0) {
                    // no previous file selected
                    selectCache(filename, true);
                } else {
                    // save current file
                    AudioCacheService.putCacheMap(currentFilename, cacheMap);
                    this.save(currentFilename);

                    selectCache(filename, false);
                }
            } else {
                selectCache(filename, false);
            }
        }
    }

    /**
     * True only when a status changed after the last confirmed save. For example, a change at 1000
     * ms and a save at 900 ms gives true; a save at 1200 ms afterwards gives false.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created on first use and set back to null when it empties, so null and empty both
     * mean nothing is pending.
     */
    private void markPending(String uri) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<>();
        }
        pendingUris.add(uri);
    }

    final boolean isPending(String uri) {
        // pendingUris is null or empty if no downloads are pending
        return pendingUris != null &&
               uri != null &&
               pendingUris.contains(uri);
    }

    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // create the notification builder with default values
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                        "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the file is already pending, already cached on disk, or when a download
     * was launched. Returns false when caching is disabled or the URI or map is missing.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        boolean downloadStarted = false;

        // An already pending URI returns before the counter is raised and before foreground is
        // started, so it is never counted twice.
        if (isPending(fromUri)) {
            // return true if already pending
            return true;
        }

        String contentText = "";

        // create the notification
        Notification notification = getNotificationBuilder()
                .setContentText(contentText)
                .build();

        // count downloads
        activeDownloads++;

        // start the service in the foreground
        this.startForeground(R.id.audio_download_notification, notification);

        // check if the file already exists
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 ) {
            // With overwrite off, a URI whose cached file still exists is answered at once with
            // ALREADY_IN_CACHE, and nothing is downloaded.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toFileName = cacheMap.getPath(fromUri);
                File downloadedFile = new File(toFileName);

                // The map can say cached while the file is gone. In that case the code falls
                // through to a fresh download.
                if (downloadedFile.exists()) {
                    // mark the status as already downloaded
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                    // setup the broadcast intent to notify download complete
                    Intent localIntent = new Intent();
                    //  Puts the status into the Intent
                    localIntent.setAction("com.example.suara.air.mp3.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.example.suara.air.mp3.offline.extra.FROM_URI", fromUri);
                    localIntent.putExtra("com.example.suara.air.mp3.offline.extra.TO_PATH", toFileName);

                    // broadcast the Intent
                    localBroadcastManager.sendBroadcast(localIntent);

                    downloadStarted = true;

                    // nothing is launched, so the count and the foreground raised above are taken back
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        stopForeground(true);
                    }

                    return downloadStarted;
                }
            }

            if (CacheSettings.isCachingEnabled()) {
                // QUEUED is set before launch, so cancelDownload can find the download before the
                // downloader reports DOWNLOADING.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // make sure the cache directory exists
                new File(cacheMap.getDirectory()).mkdirs();

                // build the output path
                String toPath = cacheMap.buildPath(fromUri);
                // The path is stored in the map first and then read back, so the downloader writes
                // exactly where the map points.
                cacheMap.setPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.suara.air.mp3.offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.suara.air.mp3.offline.extra.TO_PATH",
                cacheMap.getPath(fromUri));
                // require an audio mime type
                intent.putExtra("com.example.suara.air.mp3.offline.extra.ACCEPT_HEADER", "audio/*");
                // set autoplay settings
                intent.putExtra("com.example.suara.air.mp3.offline.extra.AUTOPLAY", autoplay);
                // The current cache filename travels with the download. Result broadcasts use it
                // to tell whether they belong to the map that is current when they arrive.
                intent.putExtra("com.example.suara.air.mp3.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.suara.air.mp3.offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.example.suara.air.mp3.offline.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // an existing file is downloaded again only when overwrite is asked for
                intent.putExtra("com.example.suara.air.mp3.offline.extra.OVERWRITE", overwrite);

                // configure bad MIME types
                ArrayList<String> badMimeTypes = new ArrayList<>();
                // An HTML reply, such as an error page, is rejected even though the accept header
                // asks for audio.
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.suara.air.mp3.offline.extra.UNACCEPTABLE_MIME_TYPES",
                        badMimeTypes);

                // launch the async download task
                this.startService(intent);
                // Marked pending only after launch. A URI is therefore pending only when a
                // downloader was actually started for it.
                this.markPending(fromUri);
                downloadStarted = true;
            }
        }

        // nothing was launched, so the count and the foreground raised above are taken back
        if (!downloadStarted && --activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }

        return downloadStarted;
    }

    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            // Only QUEUED or DOWNLOADING items are cancelled. For other states no request is sent.
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.example.suara.air.mp3.offline.FileDownloader.action.CANCEL",
                null, getApplicationContext(),
                FileDownloader.class);

                intent.putExtra("com.example.suara.air.mp3.offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.suara.air.mp3.offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.suara.air.mp3.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);

                this.startService(intent);
            }
        }
    }

    /**
     * Returns true when the URI is cached in the map, even when the path is empty and nothing is
     * deleted. Returns false when caching is disabled or the URI is not cached.
     */
    public final boolean deleteFromCache(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isCachingEnabled()) {
            // don't attempt delete if file not already in cache
            if (cacheMap.isCached(fromUri)) {
                // check if the file exists
                final String path = cacheMap.getPath(fromUri);

                if (path != null && path.length() > 0) {
                    File file = new File(path);

                    if (file.exists()) {
                        FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onComplete(boolean isDeleted) {
                                if (isDeleted) {
                                    // delete succeeded
                                    cacheMap.setSaved(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                    AudioCacheService.this.broadcastDeleted(fromUri, path);
                                } else {
                                    // delete failed
                                    String errorMessage = getString(R.string.unable_to_delete_file, path);
                                    AudioCacheService.this.broadcastErrorFor(fromUri, errorMessage);
                                }
                            }
                        };
                        // async delete the file
                        FileDeleteTask task = new FileDeleteTask(callback);
                        task.execute(path);
                    } else {
                        // file does not exist, therefore it is already deleted
                        cacheMap.setSaved(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    public final CacheItem getCacheItem(String fromUri) {
        CacheItem result;

        // return an empty cache item if there is no map
        if (cacheMap != null) {
            result = cacheMap.getItem(fromUri);
        } else {
            result = CacheItem.createEmpty();
        }

        return result;
    }

    public final boolean isTracked(String fromUri) {
        return cacheMap != null && cacheMap.contains(fromUri);
    }

    public final boolean isCached(String fromUri) {
        return cacheMap != null && cacheMap.isCached(fromUri);
    }

    public final void setSaved(String fromUri, boolean isSaved) {
        if (cacheMap != null) {
            cacheMap.setSaved(fromUri, isSaved);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final String getPath(String fromUri) {
        String result = "";

        if (cacheMap != null) {
            result = cacheMap.getPath(fromUri);
        }

        return result;
    }

    /**
     * Resolves a stored CacheItem.filePath: an absolute path comes back unchanged, a bare name is
     * taken inside the cache directory, and null or "" gives "".
     */
    public final String getFilePath(String filePath) {
        if (filePath == null || filePath.length() == 0) {
            return "";
        }
        if (new File(filePath).isAbsolute()) {
            return filePath;
        }
        return new File(cacheMap.getDirectory(), filePath).getPath();
    }

    /**
     * Every status change stamps lastChangeTime, which drives isChangedSinceSave, and is both
     * broadcast locally and passed to the optional listener.
     */
    private AudioCacheListener.StatusListener statusCallback = new AudioCacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            // timestamp the latest status change
            lastChangeTime = System.currentTimeMillis();

            Intent localIntent = new Intent();
            // Puts the status into the Intent
            localIntent.setAction("com.example.suara.air.mp3.offline.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.example.suara.air.mp3.offline.extra.STATUS", status.name());
            localIntent.putExtra("com.example.suara.air.mp3.offline.extra.FILE", fromUri);

            localBroadcastManager.sendBroadcast(localIntent);

            // configurable listener
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Receives downloader results. A result is applied only when it was started for the current
     * cache file or when the current map already tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // get the result action
            String action = intent.getAction();

            // match the receiver instance with the original caller
            String cacheFilename = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.AUDIO_CACHE_FILENAME");
            // A result for another cache file can still arrive after switchCache. isCurrent tells
            // the two cases apart.
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);

            // match the status with the cache map
            if ("com.example.suara.air.mp3.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    String toFileName = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Marked pending again in case the download was started by another service
                    // instance, so its end is counted here.
                    markPending(fromUri);

                    Intent localIntent = new Intent();
                    // Puts the status into the Intent
                    localIntent.setAction("com.example.suara.air.mp3.offline.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.example.suara.air.mp3.offline.extra.FROM_URI", fromUri);
                    localIntent.putExtra("com.example.suara.air.mp3.offline.extra.TO_PATH", toFileName);

                    localBroadcastManager.sendBroadcast(localIntent);
                }
            }

            // match the status with the cache map
            if ("com.example.suara.air.mp3.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // get the original file address
                String fromUri = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    String toFileName = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.TO_PATH");

                    // Saved is set before the status change, so listeners reacting to DOWNLOADED
                    // already see the item as saved.
                    cacheMap.setSaved(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // set autoplay if applicable
                    boolean autoplay = intent.getBooleanExtra("com.example.suara.air.mp3.offline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.example.suara.air.mp3.offline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled pending intent means the autoplay target is gone.
                                // Playback is simply skipped.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone, ignore
                            }
                        }
                    }

                    // only count if for current cache or in the local pending filenames list
                    boolean countDownload = isCurrent || isPending(fromUri);
                    // remove the file from the pending list
                    if (pendingUris != null) {
                        pendingUris.remove(fromUri);
                        // force pending list to null after last download completes
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }

                    AudioCacheService.this.broadcastDownloaded(fromUri, toFileName);

                    // A download not started by this instance does not lower the counter, so the
                    // counter cannot run below what this instance raised.
                    if (countDownload) {
                        // one fewer active download
                        activeDownloads--;

                        // stop the foreground state after all downloads complete
                        if (activeDownloads <= 0) {
                            // Clamped to zero so a stray extra result cannot drive the counter
                            // negative.
                            activeDownloads = 0;

                            // save the current map if it changed
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                // A download started for another cache file is written into that file by the
                // updater, not into the current map.
                if (!isCurrent) {
                    // update the cache file the download was started for
                    String toFileName = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.TO_PATH");
                    if (cacheFilename != null && !cacheFilename.isEmpty() &&
                        fromUri != null && !fromUri.isEmpty() &&
                        (toFileName != null && !toFileName.isEmpty())) {
                        Intent updaterIntent = new Intent("com.example.suara.air.mp3.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        // setup the intent
                        if (intent != null) {
                            // The downloader's extras, including autoplay, are copied first; the
                            // following puts then override the filename, key and path.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.example.suara.air.mp3.offline.extra.AUDIO_CACHE_FILENAME", cacheFilename);

                        updaterIntent.putExtra("com.example.suara.air.mp3.offline.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.example.suara.air.mp3.offline.extra.PATH", toFileName);
                        // launch the async updater task
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            // match the status with the cache map
            if ("com.example.suara.air.mp3.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    long progress = intent.getLongExtra(
                            "com.example.suara.air.mp3.offline.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.suara.air.mp3.offline.extra.TOTAL_BYTES", 0);

                    String fileName = "";
                    String toFileName = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.TO_PATH");
                    if (toFileName != null) {
                        // Only the last path segment is shown. For example "/data/cache/song.mp3"
                        // shows "song.mp3"; backslashes are tried only when there is no forward
                        // slash.
                        int len = toFileName.length();
                        int lastSlash = toFileName.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = toFileName.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            fileName = toFileName.substring(lastSlash + 1, len);
                        } else {
                            fileName = toFileName;
                        }
                    }

                    // create the notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // update notification
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }
            }

            // match the status with the cache map
            if ("com.example.suara.air.mp3.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    // only count if for current cache or in the local pending filenames list
                    boolean countDownload = isCurrent || isPending(fromUri);
                    // remove the file from the pending list
                    if (pendingUris != null) {
                        pendingUris.remove(fromUri);
                        // force pending list to null after last download completes
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }

                    if (countDownload) {
                        // one fewer active download
                        activeDownloads--;

                        // stop the foreground state after all downloads complete
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save the current map if it changed
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            // match the status with the cache map
            if ("com.example.suara.air.mp3.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent localIntent = new Intent();
                        //  Puts the status into the Intent
                        localIntent.setAction("com.example.suara.air.mp3.offline.AudioCache.broadcast.ERROR");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The message goes in the FILE extra here, unlike broadcastErrorFor, which
                        // puts the URI there.
                        localIntent.putExtra("com.example.suara.air.mp3.offline.extra.FILE", errorMessage);

                        localBroadcastManager.sendBroadcast(localIntent);
                    } else {
                        // display generic error broadcast
                        AudioCacheService.this.broadcastError();
                    }

                    // only count if for current cache or in the local pending filenames list
                    boolean countDownload = isCurrent || isPending(fromUri);
                    // remove the file from the pending list
                    if (pendingUris != null) {
                        pendingUris.remove(fromUri);
                        // force pending list to null after last download completes
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }

                    if (countDownload) {
                        // one fewer active download
                        activeDownloads--;

                        // stop the foreground state after all downloads complete
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save the current map if it changed
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives updater results for downloads saved into a cache file other than the current one.
     * Only URIs pending in this instance lower the download counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // get the result action
            String action = intent.getAction();

            // match the status with the cache map
            if ("com.example.suara.air.mp3.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // get the original file address
                String fromUri = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    String toFileName = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.PATH");

                    // set autoplay if applicable
                    boolean autoplay = intent.getBooleanExtra("com.example.suara.air.mp3.offline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.example.suara.air.mp3.offline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone, ignore
                            }
                        }
                    }

                    // only count if in the local pending filenames list
                    boolean countDownload = isPending(fromUri);

                    // remove the file from the pending list
                    if (pendingUris != null) {
                        pendingUris.remove(fromUri);
                        // force pending list to null after last download completes
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(fromUri, toFileName);

                    if (countDownload) {
                        // one fewer active download
                        activeDownloads--;

                        // stop the foreground state after all downloads complete
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save the current map if it changed
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }

                }
            }

            // match the status with the cache map
            if ("com.example.suara.air.mp3.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // get the original file address
                String fromUri = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    // only count if in the local pending filenames list
                    boolean countDownload = isPending(fromUri);

                    // remove the file from the pending list
                    if (pendingUris != null) {
                        pendingUris.remove(fromUri);
                        // force pending list to null after last download completes
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }

                    if (countDownload) {
                        // one fewer active download
                        activeDownloads--;

                        // stop the foreground state after all downloads complete
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save the current map if it changed
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }

                }
            }

            // match the status with the cache map
            if ("com.example.suara.air.mp3.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // get the original file address
                String fromUri = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    // only count if in the local pending filenames list
                    boolean countDownload = isPending(fromUri);

                    // remove the file from the pending list
                    if (pendingUris != null) {
                        pendingUris.remove(fromUri);
                        // force pending list to null after last download completes
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }

                    if (countDownload) {
                        // one fewer active download
                        activeDownloads--;

                        // stop the foreground state after all downloads complete
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save the current map if it changed
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }

                }
            }
        }
    }

    /**
     * Receives saver results. Only results for the save in flight (saveFilename) are applied;
     * others are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // get the result action
            String action = intent.getAction();

            // match the receiver instance with the original caller
            String cacheFilename = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.FILENAME");

            // match the status with the cache map
            if ("com.example.suara.air.mp3.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                if (cacheFilename != null && cacheFilename.equals(saveFilename)) {
                    // Sets the save time used by isChangedSinceSave. Changes made while the save
                    // ran before this point will look saved.
                    lastSaveTime = System.currentTimeMillis();

                    Intent localIntent = new Intent();
                    // Puts the status into the Intent
                    localIntent.setAction("com.example.suara.air.mp3.offline.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.example.suara.air.mp3.offline.extra.FILENAME", cacheFilename);
                    localBroadcastManager.sendBroadcast(localIntent);

                    // Cleared so the next save of any file, this one included, is accepted.
                    saveFilename = "";

                    // A load queued in nextFilename waits for the save to finish, so a file is not
                    // read while it is being written.
                    if (nextFilename != null && nextFilename.length() > 0) {
                        // loading current queued file
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            // match the status with the cache map
            if ("com.example.suara.air.mp3.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                if (cacheFilename != null && cacheFilename.equals(saveFilename)) {
                    broadcastCancelled(cacheFilename);

                    saveFilename = "";

                    if (nextFilename != null && nextFilename.length() > 0) {
                        // loading current queued file
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            // match the status with the cache map
            if ("com.example.suara.air.mp3.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                if (cacheFilename != null && cacheFilename.equals(saveFilename)) {
                    broadcastError();

                    saveFilename = "";

                    if (nextFilename != null && nextFilename.length() > 0) {
                        // loading current queued file
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives loader results. A plain load is applied only when it is for the current file. A
     * merge load is applied only when it is for another file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // get the result action
            String action = intent.getAction();

            // match the status with the cache map
            if ("com.example.suara.air.mp3.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.FILENAME");

                // ignore invalid/empty filenames
                if (cacheFilename != null && cacheFilename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.suara.air.mp3.offline.extra.MERGE_AND_DELETE",
                            false);
                    // Merge load: the loaded map takes the current statuses, becomes the current
                    // map under the current filename, and its source file is then deleted.
                    if (mergeAndDelete) {
                        boolean retrieved = false;
                        if (cacheFilename.length() > 0 && !cacheFilename.equals(currentFilename)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(cacheFilename);
                            if (map != null) {
                                map.deleteCallback = cacheMapCallback;
                                // attach the status listener
                                map.statusListener = statusCallback;

                                // merge all previously cached statuses into the new map
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                // save the map in static storage
                                AudioCacheService.putCacheMap(currentFilename, cacheMap);

                                // delete the cache file
                                File file = getFileStreamPath(cacheFilename);
                                String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(boolean isDeleted) {
                                            // nothing to do
                                        }
                                    };
                                    // async delete the file
                                    FileDeleteTask task = new FileDeleteTask(callback);
                                    // Deletion runs in the background, and its result is ignored.
                                    task.execute(path);
                                }

                                AudioCacheService.markNotFound(AudioCacheService.this, cacheFilename);

                                if (cacheFilename.length() > 0 && cacheMaps != null) {
                                    // The static entry for the merged file is dropped so it cannot
                                    // be selected later with stale contents.
                                    cacheMaps.remove(cacheFilename);
                                }
                                retrieved = true;
                            }
                        }
                        if (retrieved) {
                            // Marking a change makes the next saveIfChanged write the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            // broadcast the loaded map
                            broadcastLoaded(cacheFilename);
                        }
                    } else {
                        // A plain load that finishes after the user switched to another file is
                        // ignored, so it cannot replace the newer map.
                        if (cacheFilename.equals(currentFilename)) {
                            // The loaded map is stored under this filename by then, so selectCache
                            // takes the reuse branch and merges statuses gathered while loading.
                            selectCache(cacheFilename, true);

                            if (cacheFilename.equals(nextFilename)) {
                                nextFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            // broadcast the loaded map
                            broadcastLoaded(cacheFilename);
                            loadFilename = "";
                        }
                    }
                }
            }

            // match the status with the cache map
            if ("com.example.suara.air.mp3.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.FILENAME");

                if (cacheFilename != null && cacheFilename.equals(loadFilename)) {
                    broadcastCancelled(cacheFilename);
                    loadFilename = "";
                }
            }

            // match the status with the cache map
            if ("com.example.suara.air.mp3.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.suara.air.mp3.offline.extra.MERGE_AND_DELETE",
                        false);
                // For a merge load, a missing file is flagged so it is not tried again. The
                // current load state is left as is.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, cacheFilename);
                } else {
                    if (cacheFilename != null && cacheFilename.equals(loadFilename)) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            }

            // match the status with the cache map
            if ("com.example.suara.air.mp3.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.example.suara.air.mp3.offline.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.suara.air.mp3.offline.extra.MERGE_AND_DELETE",
                        false);
                // Merge load errors are silent. Only a failure of the current plain load is
                // reported.
                if (!mergeAndDelete) {
                    if (cacheFilename != null && cacheFilename.equals(loadFilename)) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Called when the system destroys the service.
     */
    @Override
    public void onDestroy() {

        // Unregister the Downloader broadcast receiver to prevent memory leaks
        if (downloaderReceiver != null) {
            // Receivers are removed first, so no result broadcast lands during teardown.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister the Saver broadcast receiver to prevent memory leaks
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFilename = "";
        }

        // Unregister the Loader broadcast receiver to prevent memory leaks
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFilename = "";
        }

        // Unregister the Updater broadcast receiver to prevent memory leaks
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save the current map if it changed
        saveIfChanged();

        // unregister delegates
        if (cacheMap != null) {
            // The map may stay in static storage after the service is gone. Detaching its
            // callbacks keeps it from holding on to this service.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        // clean up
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

    /**
     * Called when a client binds to the service.
     * @param intent Ignored.
     * @return A ServiceBinder instance.
     */
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    /**
     * Called when the last client has unbound from the service.
     * @param intent Ignored.
     * @return Always true, so that later clients are delivered through onRebind().
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for clients that bind again later.
        return true;
    }

    final void broadcastDownloaded(String key, String path) {
        // Puts the status into the Intent
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.suara.air.mp3.offline.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.suara.air.mp3.offline.extra.FROM_URI", key);
        localIntent.putExtra("com.example.suara.air.mp3.offline.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastLoaded(String filename) {
        // Puts the status into the Intent
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.suara.air.mp3.offline.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.suara.air.mp3.offline.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String filename) {
        // Puts the status into the Intent
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.suara.air.mp3.offline.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.suara.air.mp3.offline.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String key, String path) {
        // Puts the status into the Intent
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.suara.air.mp3.offline.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.suara.air.mp3.offline.extra.FROM_URI", key);
        localIntent.putExtra("com.example.suara.air.mp3.offline.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastError() {
        // Puts the status into the Intent
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.suara.air.mp3.offline.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty FILE extra, so receivers cannot tie it to a URI.
        localIntent.putExtra("com.example.suara.air.mp3.offline.extra.FILE", "");

        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastErrorFor(String fromUri, String errorMessage) {
        // Puts the status into the Intent
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.suara.air.mp3.offline.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.suara.air.mp3.offline.extra.ERROR_MESSAGE", errorMessage);
        localIntent.putExtra("com.example.suara.air.mp3.offline.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Flags a cache file so loadAndMerge skips it from now on. An empty or null name is ignored.
     * apply writes the flag in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // skip future loading
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

}
