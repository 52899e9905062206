/*
 * An IntentService whose worker thread loads a cache map from the app's private file named by
 * EXTRA_FILENAME. A loaded map becomes the registered map for that name, or is merged into the one
 * already registered. The outcome is sent as a local broadcast carrying the file name and the
 * caller's merge-and-delete flag, so a receiver can match it to its request.
 */
package com.ixtelix.khadiii.androapp2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files into the map registered under its name,
 * registering a new map when there is none, and reports LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.example.androapp2020.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.example.androapp2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.example.androapp2020.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.example.androapp2020.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.example.androapp2020.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.example.androapp2020.extra.MERGE_AND_DELETE";

    /**
     * Set on the main thread in onDestroy and read on the worker thread, so it is volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        // A missing or empty file name is reported as ERROR without touching storage.
        if (filename == null || filename.length() == 0) {
            action = BROADCAST_ERROR;
        } else {
            try {
                AudioCacheMap read = AudioCacheMap.load(this, filename);
                // Checked only after the read, so a cancelled load still reads the file but
                // registers nothing.
                if (cancelled) {
                    action = BROADCAST_CANCELLED;
                } else {
                    AudioCacheMap map = AudioCacheService.getCache(filename);
                    if (map == null) {
                        // Registered, so that the service (mergeAndDeleteCache, openCache) finds it.
                        AudioCacheService.registerCache(filename, read);
                    } else {
                        // Items already in memory keep their values, except that downloaded items
                        // from the file replace undownloaded ones.
                        map.mergeFrom(read);
                    }
                    action = BROADCAST_LOADED;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so this narrower catch must come first
                // to report a missing file separately.
                action = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException | IllegalArgumentException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // Echoed from the request, or false when the request did not set it.
        result.putExtra(EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
