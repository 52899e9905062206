/*
 * Marks a downloaded track in a cache file and tells the app how that went. A request carries the
 * cache file name, the track key and the local path. onStartCommand puts the service in the
 * foreground before IntentService queues the intent. onHandleIntent then runs on the worker
 * thread: it checks the extras, finds or builds the map, updates and saves it, and always sends
 * one local broadcast for a SET_DOWNLOADED request. onDestroy raises the cancelled flag, which the
 * worker reads once, after the map is found and before it is changed.
 */
package com.ixtelix.khadiii.androapp2020;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Started in the foreground: records a finished download in the cache file it belongs to (the
 * map registered for that name, else the file's contents, else a new map), saves that file and
 * reports SAVED, CANCELLED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT echoed.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.example.androapp2020.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.example.androapp2020.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.example.androapp2020.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.example.androapp2020.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.androapp2020.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.example.androapp2020.extra.KEY";
    static final String EXTRA_PATH = "com.example.androapp2020.extra.PATH";
    static final String EXTRA_AUTOPLAY = "com.example.androapp2020.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.example.androapp2020.extra.AUTOPLAY_INTENT";
    static final String EXTRA_ERROR_MESSAGE = "com.example.androapp2020.extra.ERROR_MESSAGE";
    /**
     * Used both to start the foreground notification and to remove it, so the two calls refer to
     * the same notification.
     */
    private static final int NOTIFICATION_ID = 0x0AC6;

    /**
     * Written by onDestroy on the main thread and read by the worker thread; volatile makes that
     * write visible to the worker.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground for each start, even one that onHandleIntent later ignores because its
        // action does not match.
        startForeground(NOTIFICATION_ID,
                AudioCacheSaver.foregroundNotification(this, R.string.cache_notification_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String path = intent.getStringExtra(EXTRA_PATH);
            // Starts as ERROR, so every path that neither saves nor cancels reports an error
            // without setting the action again.
            String action = BROADCAST_ERROR;
            String message = null;
            // All three extras must be non-empty; for example, an empty path gives the bad-request
            // message and no file is touched.
            if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                    || path == null || path.length() == 0) {
                message = getString(R.string.cache_error_bad_request);
            } else {
                try {
                    AudioCacheMap map = AudioCacheService.getCache(filename);
                    if (map == null) {
                        // FileNotFoundException is a subclass of IOException, so it must be caught
                        // here first; a missing file then starts an empty map instead of reporting
                        // a save error.
                        try {
                            map = AudioCacheMap.load(this, filename);
                        } catch (FileNotFoundException e) {
                            map = new AudioCacheMap(null);
                        }
                    }
                    // Cancellation is checked only here: a destroy that comes after this point
                    // does not stop the save.
                    if (cancelled) {
                        action = BROADCAST_CANCELLED;
                    } else {
                        // Path, pin and DOWNLOADED status are all set on the same map before the
                        // one save, so the file holds the whole update or none of it.
                        map.setPath(key, path);
                        map.setPinned(key, true);
                        map.setStatus(key, CacheItem.State.DOWNLOADED);
                        map.save(this, filename);
                        action = BROADCAST_SAVED;
                    }
                } catch (IOException | IllegalArgumentException e) {
                    message = getString(R.string.cache_error_save, filename);
                }
            }
            // The request's values are copied back even on error, so a receiver can tell which
            // track the result is for.
            Intent result = new Intent(action);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
            result.putExtra(EXTRA_KEY, key);
            result.putExtra(EXTRA_PATH, path);
            result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // The autoplay PendingIntent is added only when present; a receiver must allow it to
            // be missing.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                result.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            if (message != null) {
                result.putExtra(EXTRA_ERROR_MESSAGE, message);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
        // Runs after every intent, including ignored ones, so the notification set up in
        // onStartCommand does not stay.
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        // Tells a running onHandleIntent to skip its save if it has not yet passed the cancelled
        // check.
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }
}
