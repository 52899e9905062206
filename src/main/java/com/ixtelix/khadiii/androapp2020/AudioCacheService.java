package com.ixtelix.khadiii.androapp2020;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
 * The backend service to control an AudioCacheMap.
 * <p>
 * Use the public non-static functions for managing individual cache items.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    private static final String PREFS_TOKEN = "AudioCacheService";
    private static final String PREFS_NOT_FOUND_PREFIX = "notfound_";

    /**
     * Looks up whether a specific AudioCache file was marked as not existing.
     *
     * @param context  The context to use. It will use TOKEN to get its own
     *                 SharedPreferences Persistence.
     * @param filename The filename to look up.
     * @return boolean Whether or not the file was previously marked as
     * non-existant.
     */
    static boolean isNotFound(Context context, String filename) {
        // An empty name is never flagged. The key is the "notfound_" prefix followed by the
        // filename.
        if (filename.length() > 0) {
            SharedPreferences settings =
                    context.getSharedPreferences(PREFS_TOKEN, Context.MODE_PRIVATE);
            if (settings != null) {
                return settings.getBoolean(PREFS_NOT_FOUND_PREFIX + filename, false);
            }
        }
        return false;
    }


    /**
     * Shared by every instance of the service and outlives it. Registered maps stay reachable
     * until they are removed by name.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps = null;

    /**
     * A map of AudioCacheMaps we know about, keyed by their filename.
     *
     * @param filename The filename to register the cache with. We can use the
     *                 filename to call for a save.
     * @param map      The AudioCacheMap to register. Can be
     *                 null, to remove the map.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        // Null or empty names are ignored. A null map removes the entry, since ConcurrentHashMap
        // does not accept null values.
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (map != null) {
                    audioCacheMaps.put(filename, map);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Mark an AudioCache file as not existing, so we can avoid making
     * unnecessary attempts to open it.
     *
     * @param context  The context to use. It will use TOKEN to get its own
     *                 SharedPreferences Persistence.
     * @param filename The filename to tag as non-existant.
     */
    private static void markNotFound(Context context, String filename) {
        // In this class the flag is only ever set to true. Null or empty names are ignored.
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings =
                    context.getSharedPreferences(PREFS_TOKEN, Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean(PREFS_NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }


    // Instance Fields
    AudioCacheMap currentCache;

    /**
     * Get a registered AudioCacheMap.
     *
     * @param filename The filename the cache was registered with.
     * @return AudioCacheMap The AudioCacheMap for the filename. May
     * return null if no cache could be found.
     */
    public static AudioCacheMap getCache(String filename) {
        // Returns null before anything has been registered, as well as for unknown names.
        if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
            return audioCacheMaps.get(filename);
        }
        return null;
    }

    String currentFileName = "";
    private String loadingFileName;
    private String pendingFileName = "";
    private String savingFileName;
    private long lastChangeTime;
    private long lastSaveTime;

    private int activeDownloads;
    private Set<String> pendingDownloads;
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheController.CacheStatusListener statusCallback;


    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private android.app.NotificationManager notificationManager;

    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Requires a non-empty name and a map. Allows at most one save in flight per filename. It
     * starts as a foreground service.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0
                && map != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Only the filename travels in the intent, so the map must be registered under that
            // name for getCache to find it.
            registerCache(filename, map);
            intent.putExtra("com.example.androapp2020.extra.FILENAME", filename);
            // Marks the save as in flight. The saver receiver accepts results only for this name
            // and resets it to "" on SAVED, CANCELLED or ERROR, which lets the next save for the
            // same file start.
            savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Both times come from System.currentTimeMillis(). Changes made in the same millisecond as the
     * last save count as saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Allow rebinding.
        return true;
    }

    @Override
    // Lifecycle: First called when the service is first started
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (android.app.NotificationManager)
                this.getSystemService(android.content.Context.NOTIFICATION_SERVICE);


        // Setup notification channel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // On API 26 and later, a notification must name an existing channel. The id
            // "audio_cache" has to match the builder in getNotificationBuilder.
            android.app.NotificationChannel channel = new android.app.NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    android.app.NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }


        // A fresh service has no cache. EMPTY is replaced as well, so the listeners are never
        // attached to that shared map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(fileDeleteListener);
        }

        currentCache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.example.androapp2020.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.androapp2020.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.androapp2020.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.androapp2020.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.androapp2020.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT); // how custom actions are matched
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.example.androapp2020.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.androapp2020.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.androapp2020.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT); // how custom actions are matched
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Results are matched with equals against savingFileName, so it starts as ""
                // instead of null.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.example.androapp2020.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.androapp2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.androapp2020.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.androapp2020.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT); // how custom actions are matched
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.example.androapp2020.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.androapp2020.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.androapp2020.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT); // how custom actions are matched
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.androapp2020.AudioCache.action.START")) {
            // Don't do anything: Service has already been started
        } else if (action.equals("com.example.androapp2020.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always starts a save.
            if (!intent.getBooleanExtra("com.example.androapp2020.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.androapp2020.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            loadCache(filename);
        } else if (action.equals("com.example.androapp2020.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        } else if (action.equals("com.example.androapp2020.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.androapp2020.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.androapp2020.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.androapp2020.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.example.androapp2020.extra.AUTOPLAY_INTENT");
            downloadWithOptions(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.androapp2020.AudioCache.action.DELETE")) {
            // The name to delete is read from the FROM_URI extra, the same key the DOWNLOAD action
            // uses.
            String fileName = intent.getStringExtra("com.example.androapp2020.extra.FROM_URI");
            deleteCachedFile(fileName);
        }

        // Tell the OS not to restart the service if it is destroyed.
        return START_NOT_STICKY;
    }

    @Override
    // Lifecycle: Called just before the service is shut down.
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFileName was reset to "" above. Otherwise a save still marked in flight for the
        // same name would make startSaver skip this final save. The saver receiver is already
        // unregistered, so this save's result is not handled here.
        saveCurrentIfChanged();

        // Clear the listeners so the cache no longer refers back to this service.
        if (currentCache != null) {
            // Registered maps can outlive this service through the static map, so they must not
            // keep these listeners.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    // Lifecycle: Called when memory is running low.
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * Get an existing CacheItem from the currently open cache.
     *
     * @param fileName The fileName or remoteUri of the CacheItem.
     * @return A CacheItem, or an empty one if no cache is open.
     * @see CacheItem
     */
    public final CacheItem getItem(String fileName) {
        if (currentCache != null) {
            return currentCache.getItem(fileName);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Check if the cache has an item.
     *
     * @param fileName The fileName or remoteUri of the CacheItem.
     * @return Boolean whether the cache has the item, regardless of cache status.
     */
    public final boolean hasItem(String fileName) {
        if (currentCache != null) {
            return currentCache.hasItem(fileName);
        }
        return false;
    }

    /**
     * Checks if the given item is cached.
     *
     * @param fileName The fileName or remoteUri of the CacheItem.
     * @return Boolean whether the item is cached.
     */
    @Override
    public final boolean isCached(String fileName) {
        if (currentCache != null) {
            return currentCache.isCached(fileName);
        }
        return false;
    }

    /**
     * Get the local file path for playing a given URI.
     *
     * @param fileName The remote URI of the item.
     * @return String The local file or an empty string if no cache is open.
     */
    public final String getCachePath(String fileName) {
        if (currentCache != null) {
            return currentCache.getCachePath(fileName);
        }
        return "";
    }

    private AudioCacheController.CacheStatusListener cacheStatusListener
            = new AudioCacheController.CacheStatusListener() {
        /**
         * Whenever our cache map changes status, broadcast the change.
         *
         * @param fileName   The name of the cache file which changed.
         * @param fileStatus The new status that has been applied.
         */
        @Override
        public void onStatusChanged(String fileName, CacheItem.State fileStatus) {
            // Every status change marks the cache as unsaved until the next SAVED broadcast. The
            // status goes out as the enum name(), which Status.valueOf can turn back into the
            // enum.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.androapp2020.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT); // how custom actions are matched
            intent.putExtra("com.example.androapp2020.extra.STATUS", fileStatus.name());
            intent.putExtra("com.example.androapp2020.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(intent);

            if (statusCallback != null) {
                statusCallback.onStatusChanged(fileName, fileStatus);
            }
        }
    };

    private AudioCacheMap.DeleteResultListener fileDeleteListener
            = new AudioCacheMap.DeleteResultListener() {
        /**
         * Whenever our cache map deletes a file, broadcast the result.
         *
         * @param remoteUri The name of the cache file which got deleted, delivered for convenience.
         * @param cachePath The full path of the cache file which got deleted, delivered for convenience.
         * @param isSuccess Whether or not the method succeeded.
         */
        @Override
        public final void onDeleteResult(final String remoteUri, final String cachePath, final boolean isSuccess) {
            if (isSuccess) {
                broadcastDeleted(remoteUri, cachePath);
            } else {
                broadcastErrorFor(remoteUri, getString(R.string.unable_to_delete_file, cachePath));
            }
        }
    };

    /************ BROADCAST METHODS ***********/

    final void loadCache(String filename) {
        // Repeated requests for the load already in flight are ignored. Starting a load also
        // clears a queued request for the same name, so it is not loaded twice.
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.androapp2020.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    final void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Detaches the current cache when it was opened from this file. Its registration stays, so a
     * save already started for it still finds the map.
     */
    final void unloadCache(String filename) {
        if (filename != null && filename.equals(currentFileName) && currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
            currentCache = null;
            currentFileName = "";
        }
    }

    /**
     * With no registered map for the name, a blank map becomes current and is registered before
     * the loader starts, so getCache finds it under that name. With a registered map, this
     * service's listeners are attached, and when mergeAndDelete is set the old current cache is
     * merged into it.
     */
    final void openCache(String filename, boolean mergeAndDelete) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // If we haven't found our cache map yet, create a blank one
            // and load its contents from the file.
            currentCache = new AudioCacheMap(fileDeleteListener);
            currentCache.statusListener = cacheStatusListener;

            registerCache(filename, currentCache);

            loadCache(filename);
        } else {
            cache.deleteListener = fileDeleteListener;
            cache.statusListener = cacheStatusListener;

            if (mergeAndDelete && currentCache != null
                    && cache != currentCache) {
                // Merge FROM the old cache and INTO the new cache.
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = filename;
    }

    /**
     * Merges the registered cache for a loaded file with the current one, makes it the
     * current cache, then deletes the loaded file and forgets its registration.
     *
     * @param filename The filename of the loaded cache.
     * @return Whether a registered cache was found for the filename.
     */
    private boolean mergeAndDeleteCache(String filename) {
        // Precondition: the loaded file must differ from the current file. Returns true only when
        // a registered map exists for it. The current cache's items are merged into that map, and
        // the map becomes the current cache.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
            AudioCacheMap cache = getCache(filename);
            if (cache != null) {
                cache.deleteListener = fileDeleteListener;
                cache.statusListener = cacheStatusListener;
                if (cache != currentCache && currentCache != null) {
                    cache.mergeFrom(currentCache);
                }
                currentCache = cache;
                // The merged map is now registered under the current file's name, so the next save
                // of currentFileName writes the merged contents. If currentFileName is "",
                // registerCache ignores the call.
                registerCache(currentFileName, currentCache);

                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs asynchronously and its result is ignored.
                File cacheFile = getFileStreamPath(filename);
                String absolutePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean isSuccess) {
                            // The result is not used.
                        }
                    }).execute(absolutePath);
                }
                // Flag the merged-away file in SharedPreferences so isNotFound reports it from now
                // on. Its registration is dropped right after, so getCache returns null for that
                // name.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
                    audioCacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT); // how custom actions are matched
        intent.putExtra("com.example.androapp2020.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT); // how custom actions are matched
        intent.putExtra("com.example.androapp2020.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        // This is a callback result from the load action.
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT); // how custom actions are matched
        intent.putExtra("com.example.androapp2020.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT); // how custom actions are matched
        intent.putExtra("com.example.androapp2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.androapp2020.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT); // how custom actions are matched
        intent.putExtra("com.example.androapp2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.androapp2020.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT); // how custom actions are matched
        intent.putExtra("com.example.androapp2020.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.androapp2020.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /************ UTILITY METHODS ***********/

    public final void setItemProgress(String filename, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(filename, progress);
        }
    }

    public final void setItemPinned(String filename, boolean pinned) {
        if (currentCache != null) {
            currentCache.setPinned(filename, pinned);
        }
    }

    public final void setItemStatus(String filename, CacheItem.State status) {
        if (currentCache != null) {
            currentCache.setStatus(filename, status);
        }
    }


    /**
     * Starts downloading a URI into the cache with default options.
     */
    public final boolean download(String fromUri) {
        return this.downloadWithOptions(fromUri, false, false, null);
    }
    /**
     * Starts downloading a URI into the cache, unless it is already pending or cached.
     */
    public final boolean downloadWithOptions(String fromUri, boolean overwriteExisting,
                                       boolean playWhenDone,
                                       PendingIntent pendingIntentWhenDone) {
        // Returns true when the download is already pending, already cached with its file present,
        // or started now. Returns false without a cache, without a URI or without a connection.
        if (isDownloadPending(fromUri)) {
            // Already pending. Return success.
            return true;
        } else {
            if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
                // Can't start the download without a valid URI or if
                // we don't have a current AudioCacheMap.
                return false;
            }

            // An item marked as cached whose file is gone from disk falls through and is
            // downloaded again.
            if (!overwriteExisting && currentCache.isCached(fromUri)) {
                String path = currentCache.getCachePath(fromUri);
                // Check that the file really exists at the cached location.
                if (new File(path).exists()) {
                    // If there's already one there, don't download at all.
                    currentCache.setStatus(fromUri, CacheItem.State.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.example.androapp2020.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT); // how custom actions are matched
                    intent.putExtra("com.example.androapp2020.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.androapp2020.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // When offline, the item's status is left unchanged.
            if (!ConnectivityChecker.isConnected()) {
                // Don't try to download if not currently connected.
                return false;
            } else {
                currentCache.setStatus(fromUri, CacheItem.State.QUEUED);
            }

            // Make sure the directory exists
            new File(currentCache.getDirectory()).mkdirs();

            // Mark that we want to cache the file. A forced download replaces the cached file.
            String newPath = overwriteExisting && currentCache.isCached(fromUri)
                    ? currentCache.getCachePath(fromUri) : currentCache.generatePath(fromUri);
            // The target path is stored in the item before the downloader starts. TO_PATH is then
            // read back from the cache, not taken from newPath.
            currentCache.setPath(fromUri, newPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.example.androapp2020.extra.FROM_URI", fromUri);
            intent.putExtra("com.example.androapp2020.extra.TO_PATH", currentCache.getCachePath(fromUri));
            // Set the accept-header as part of the request
            intent.putExtra("com.example.androapp2020.extra.ACCEPT_HEADER", "audio/*");

            // When done, play the file
            intent.putExtra("com.example.androapp2020.extra.AUTOPLAY", playWhenDone);

            // Download receivers compare this name with currentFileName to decide whether the
            // result belongs to the current cache. AudioCacheUpdater uses it to find the right
            // file when it does not.
            intent.putExtra("com.example.androapp2020.extra.AUDIO_CACHE_FILENAME", currentFileName);

            intent.putExtra("com.example.androapp2020.extra.TIMESTAMP", System.currentTimeMillis());

            if (pendingIntentWhenDone != null) {
                intent.putExtra("com.example.androapp2020.extra.AUTOPLAY_INTENT", pendingIntentWhenDone);
            }

            intent.putExtra("com.example.androapp2020.extra.OVERWRITE", overwriteExisting);

            // Reject responses that are HTML pages rather than audio.
            ArrayList<String> excludeList = new ArrayList<>();
            excludeList.add("text/html");
            intent.putStringArrayListExtra("com.example.androapp2020.extra.UNACCEPTABLE_MIME_TYPES",
                    excludeList);
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            // Count the download and keep the service in the foreground while it runs. Only a
            // started download is counted, since only its result brings the count down again.
            activeDownloads++;
            // Uses the same notification id as the progress updates, so those updates replace the
            // foreground notification instead of adding another.
            startForeground(R.id.audio_download_notification, notification);
            startService(intent);
            // Each started download is tracked by URI. A second request for the same URI then
            // returns true at the top of this method without starting another downloader.
            addPendingDownload(fromUri);
            return true;
        }
    }

    @Override
    public final boolean deleteCachedFile(final String fileName) {
        // Ensure we have a cache and a valid name.
        if (currentCache == null || fileName == null || fileName.length() <= 0) {
            return false;
        }

        // Can't delete without a valid internet connection
        if (!ConnectivityChecker.isConnected() ) {
            return false;
        }

        // Can't delete a file which isn't cached
        if (!currentCache.isCached(fileName)) {
            return false;
        }

        final String path = currentCache.getCachePath(fileName);

        // If the path is blank, it's already not cached, so return a success.
        if (path == null || path.length() <= 0) {
            return true;
        }
        // When the file exists, true only means the delete was started. The outcome arrives as a
        // DELETED or ERROR broadcast. On success the item is unpinned and set to READY.
        if (new File(path).exists()) {
            FileDeleteTask task = new FileDeleteTask(
                    new FileDeleteTask.DeleteCallback(){
                        @Override
                        public void onDeleteResult(boolean isSuccess) {
                            if (isSuccess) {
                                currentCache.setPinned(fileName, false);
                                currentCache.setStatus(fileName, CacheItem.State.READY);
                                broadcastDeleted(fileName, path);
                            } else {
                                broadcastErrorFor(fileName,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
            task.execute(path);
            return true;
        } else {
            // If the file doesn't exist, just update the item.
            currentCache.setPinned(fileName, false);
            currentCache.setStatus(fileName, CacheItem.State.READY);
        }

        // Return success if there's no file there, so we don't
        // try this over and over again.
        return true;
    }

    /**
     * Keeps track of pending downloads, so we don't flag or report
     * them twice.
     *
     * @param fromUri The URI being downloaded.
     */
    private void addPendingDownload(String fromUri) {
        // The set is created on demand and reset to null whenever it empties. isDownloadPending
        // treats null as "nothing pending".
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * A null URI is never pending.
     */
    final boolean isDownloadPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }


    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused for every download notification. setOnlyAlertOnce keeps
            // repeated progress updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(android.app.Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles every downloader broadcast. Counted downloads leave pendingDownloads and decrement
     * activeDownloads exactly once, through whichever of DOWNLOADED, CANCELLED or ERROR arrives.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * A callback for broadcasts from the FileDownloader.
         *
         * @param context The application context which is receiving the broadcast.
         * @param intent  The intent which was sent to this applicaton context.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // TRICKY: We mostly care about cache items of the current cache file.
            String cacheFileName = intent.getStringExtra(
                    "com.example.androapp2020.extra.AUDIO_CACHE_FILENAME");
            // A download counts as related only when its cache filename equals currentFileName.
            // Unrelated downloads are still handled when the current cache has the URI.
            boolean relatedFile = cacheFileName != null
                    && cacheFileName.equals(currentFileName);
            if ("com.example.androapp2020.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.example.androapp2020.extra.FROM_URI");

                // Can't handle file with blank file names
                if (fileUri == null || fileUri.length() <= 0) {
                    return;
                }

                // Allow file to be handled even if not relatedFile if the current cache has it.
                if (relatedFile || currentCache.hasItem(fileUri)) {
                    String path = intent.getStringExtra("com.example.androapp2020.extra.TO_PATH");
                    currentCache.setStatus(fileUri, CacheItem.State.DOWNLOADING);
                    // Re-adding the URI keeps a download that another path started recorded as
                    // pending, so repeat requests for it are skipped.
                    addPendingDownload(fileUri);
                    Intent retIntent = new Intent();
                    retIntent.setAction("com.example.androapp2020.AudioCache.broadcast.DOWNLOADING");
                    retIntent.addCategory(Intent.CATEGORY_DEFAULT); // how custom actions are matched
                    retIntent.putExtra("com.example.androapp2020.extra.FROM_URI", fileUri);
                    retIntent.putExtra("com.example.androapp2020.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(retIntent);
                }
            } else if ("com.example.androapp2020.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileUri = intent.getStringExtra("com.example.androapp2020.extra.FROM_URI");

                // Can't handle file with blank file names
                if (fileUri == null || fileUri.length() <= 0) {
                    return;
                }

                // Allow file to be handled even if not relatedFile if the current cache has it.
                if (relatedFile || currentCache.hasItem(fileUri)) {
                    String path = intent.getStringExtra("com.example.androapp2020.extra.TO_PATH");
                    // A finished download is pinned before its status changes, so status listeners
                    // already see it pinned.
                    currentCache.setPinned(fileUri, true);
                    currentCache.setStatus(fileUri, CacheItem.State.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.example.androapp2020.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.androapp2020.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }

                    // Whether this download is counted in the active downloads.
                    boolean isManagingDownload;

                    // Decide whether this download is counted before removing it from
                    // pendingDownloads below. Removal changes what isDownloadPending returns, so
                    // swapping the two steps would stop counting downloads that are not from the
                    // current cache file.
                    if (relatedFile || isDownloadPending(fileUri)) {
                        isManagingDownload = true;
                    } else {
                        isManagingDownload = false;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fileUri, path);

                    if (isManagingDownload) {
                        activeDownloads--;
                        // The counter is clamped at 0, so a completion that was never counted
                        // cannot drive it negative. When the last counted download ends, unsaved
                        // changes are saved and the notification is removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download that belongs to another cache file is recorded in that file by
                // AudioCacheUpdater. Its URI was already removed from pendingDownloads above, so
                // the updater's later SAVED broadcast finds it not pending and does not decrement
                // activeDownloads a second time.
                if (!relatedFile) {
                    // Let the updater record the download in the cache file it belongs to.
                    String path =
                            intent.getStringExtra("com.example.androapp2020.extra.TO_PATH");

                    // Make sure that everything we need is valid before sending an update request.
                    if (cacheFileName != null && !cacheFileName.isEmpty()
                            && fileUri != null && !fileUri.isEmpty()
                            && path != null && !path.isEmpty()) {
                        // Select the specific updater which will handle this.
                        Intent updaterIntent = new Intent(
                                "com.example.androapp2020.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        // copy extras
                        if (intent != null) {
                            // Copy the downloader's extras first, so the AUTOPLAY and
                            // AUTOPLAY_INTENT values reach the updater and come back in its SAVED
                            // broadcast. The explicit puts that follow then win over any copied
                            // values with the same keys.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra(
                                "com.example.androapp2020.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        updaterIntent.putExtra("com.example.androapp2020.extra.KEY", fileUri);
                        updaterIntent.putExtra("com.example.androapp2020.extra.PATH", path);
                        ContextCompat
                                .startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.example.androapp2020.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.example.androapp2020.extra.FROM_URI");

                // Can't handle file with blank file names
                if (fileUri == null || fileUri.length() <= 0) {
                    return;
                }

                // Allow file to be handled even if not relatedFile.
                if (!relatedFile && !currentCache.hasItem(fileUri)) {
                    return;
                }

                long progress =
                        intent.getLongExtra("com.example.androapp2020.extra.PROGRESS_BYTES", 0);
                long amount =
                        intent.getLongExtra("com.example.androapp2020.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.example.androapp2020.extra.TO_PATH");
                String title = "";
                if (path != null) {
                    // The title is the last path segment, for example "/files/audio/track.mp3"
                    // gives "track.mp3". A backslash is tried only when there is no '/'. A path
                    // with neither separator is used whole.
                    int lastSlash = path.lastIndexOf('/');
                    if (lastSlash < 0) {
                        lastSlash = path.lastIndexOf('\\');
                    }
                    if (lastSlash >= 0) {
                        title = path.substring(lastSlash + 1);
                    } else {
                        title = path;
                    }
                }
                boolean indeterminate = false;

                // The builder is shared, so the title and progress set here stay on it until
                // downloadWithOptions clears the text again.
                Notification notification = getNotificationBuilder()
                    .setContentText(title)
                    .setProgress((int) amount, (int) progress, indeterminate)
                    .build();

                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.example.androapp2020.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.example.androapp2020.extra.FROM_URI");

                // Can't handle file with blank file names
                if (fileUri == null || fileUri.length() <= 0) {
                    return;
                }

                // Allow file to be handled even if not relatedFile.
                if (!relatedFile && !currentCache.hasItem(fileUri)) {
                    return;
                }

                // The status is set for every handled URI, but only related or pending downloads
                // change the active count.
                currentCache.setStatus(fileUri, CacheItem.State.CANCELLED);
                if (relatedFile || isDownloadPending(fileUri)) {
                    // If we aren't one of our own downloads, then we don't count it.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.androapp2020.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.example.androapp2020.extra.FROM_URI");

                // Can't handle file with blank file names
                if (fileUri == null || fileUri.length() <= 0) {
                    return;
                }

                // Allow file to be handled even if not relatedFile.
                if (!relatedFile && !currentCache.hasItem(fileUri)) {
                    return;
                }

                currentCache.setStatus(fileUri, CacheItem.State.ERROR);
                String message =
                        intent.getStringExtra("com.example.androapp2020.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Intent retIntent = new Intent();
                    retIntent.setAction("com.example.androapp2020.AudioCache.broadcast.ERROR");
                    retIntent.addCategory(Intent.CATEGORY_DEFAULT); // how custom actions are matched
                    retIntent.putExtra("com.example.androapp2020.extra.ERROR_MESSAGE", message);
                    retIntent.putExtra("com.example.androapp2020.extra.FILE", fileUri);
                    localBroadcastManager.sendBroadcast(retIntent);
                } else {
                    broadcastError();
                }
                if (relatedFile || isDownloadPending(fileUri)) {
                    // If we aren't one of our own downloads, then we don't count it.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    /**
     * This handles broadcasts from the AudioCacheLoader service for the current file Cache in
     * use. Will ignore it if it doesn't know about the file it's reporting on.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * A callback for broadcasts from the AudioCacheLoader.
         *
         * @param context The application context which is receiving the broadcast.
         * @param intent  The intent which was sent to this applicaton context.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.androapp2020.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.androapp2020.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.example.androapp2020.extra.MERGE_AND_DELETE",
                            false);
                    // A merge result is applied only if mergeAndDeleteCache finds the map
                    // registered for this name. Otherwise the broadcast is dropped.
                    if (mergeAndDelete) {
                        if (mergeAndDeleteCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            return;
                        }
                    } else if (filename.equals(currentFileName) || filename.equals(loadingFileName)) {
                        openCache(filename, true);

                        // If there's a pending file, cancel it since we are replacing it.
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }

                        // Treat the freshly loaded or merged cache as changed, so it is written
                        // back by the next ONLY_IF_CHANGED save or when downloads finish.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.androapp2020.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.androapp2020.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.example.androapp2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.androapp2020.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.example.androapp2020.extra.MERGE_AND_DELETE",
                        false);
                // A missing file in a merge is not an error. It is only flagged so it is not
                // opened again. Outside a merge, only the load in flight reports an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.androapp2020.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.androapp2020.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.example.androapp2020.extra.MERGE_AND_DELETE",
                        false);
                // Errors while merging are not reported. Errors for other loads are reported only
                // when they match the load in flight.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }


    /**
     * This handles broadcasts from the AudioCacheSaver service for the current file Cache in
     * use. Will ignore it if it doesn't know about the file it's reporting on.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * A callback for broadcasts from the AudioCacheSaver.
         *
         * @param context The application context which is receiving the broadcast.
         * @param intent  The intent which was sent to this applicaton context.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.androapp2020.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.androapp2020.extra.FILENAME");

                // Handle saving current file
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime. After CANCELLED or ERROR,
                    // hasUnsavedChanges stays true, and the next ONLY_IF_CHANGED request or the
                    // last finished download tries again.
                    lastSaveTime = System.currentTimeMillis();

                    // Handle notifying activity we've saved it
                    Intent retIntent = new Intent();
                    retIntent.setAction("com.example.androapp2020.AudioCache.broadcast.SAVED");
                    retIntent.addCategory(Intent.CATEGORY_DEFAULT); // how custom actions are matched
                    retIntent.putExtra("com.example.androapp2020.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(retIntent);

                    savingFileName = "";

                    // If we have a queued load request, do it now.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.androapp2020.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.androapp2020.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    // If we have a queued load request, do it now.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.androapp2020.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.androapp2020.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    // If we have a queued load request, do it now.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * This handles broadcasts from the AudioCacheUpdater service. Only downloads this service
     * is tracking are counted as finished.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * A callback for broadcasts from the AudioCacheUpdater.
         *
         * @param context The application context which is receiving the broadcast.
         * @param intent  The intent which was sent to this applicaton context.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.androapp2020.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileKey = intent.getStringExtra(
                        "com.example.androapp2020.extra.KEY");
                // Can't handle file with blank file names
                if (fileKey == null || fileKey.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.example.androapp2020.extra.PATH");
                boolean playWhenDone = intent.getBooleanExtra("com.example.androapp2020.extra.AUTOPLAY", false);
                if (playWhenDone) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.example.androapp2020.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Do nothing
                        }
                    }
                }

                boolean isManagingDownload = false;

                // The updater only reports downloads for other cache files. They are counted only
                // if this service still has them pending.
                if (isDownloadPending(fileKey)) {
                    // Only our own pending downloads are counted.
                    isManagingDownload = true;
                }
                // The key is removed even when it was not counted, so a later result for the same
                // URI is not counted either.
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fileKey);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                broadcastDownloaded(fileKey, path);

                if (isManagingDownload) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.androapp2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileKey = intent.getStringExtra(
                        "com.example.androapp2020.extra.KEY");
                // Can't handle file with blank file names
                if (fileKey == null || fileKey.length() <= 0) {
                    return;
                }

                if (isDownloadPending(fileKey)) {
                    // If we aren't one of our own downloads, then we don't count it.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.androapp2020.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileKey = intent.getStringExtra(
                        "com.example.androapp2020.extra.KEY");
                // Can't handle file with blank file names
                if (fileKey == null || fileKey.length() <= 0) {
                    return;
                }
                if (isDownloadPending(fileKey)) {
                    // If we aren't one of our own downloads, then we don't count it.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
