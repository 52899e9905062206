/*
 * An IntentService that saves the cache map registered under EXTRA_FILENAME to the app's private
 * file of that name. Each start first enters the foreground with a notification built by
 * foregroundNotification, which creates the notification channel on first use. The worker thread
 * then saves through AudioCacheMap.save, broadcasts the outcome locally with the file name and any
 * error message, and leaves the foreground. onDestroy sets the cancelled flag, which a request
 * still queued sees before its save.
 */
package com.ixtelix.khadiii.androapp2020;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Started in the foreground: writes the map registered under FILENAME to the app's private file
 * of that name and reports SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.example.androapp2020.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.example.androapp2020.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.example.androapp2020.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.example.androapp2020.extra.FILENAME";
    static final String EXTRA_ERROR_MESSAGE = "com.example.androapp2020.extra.ERROR_MESSAGE";
    static final String NOTIFICATION_CHANNEL = "audio_cache";
    private static final int NOTIFICATION_ID = 0x0AC5;

    /**
     * Written in onDestroy on the main thread and read on the worker thread, so it is volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /** The small notification of a cache service started in the foreground. */
    static Notification foregroundNotification(Context context, int textId) {
        // Notification channels exist only from Android O on. The channel is created once and
        // reused after that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
                manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                        context.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setContentTitle(context.getString(textId))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread at every start, before super queues the intent for the worker.
        startForeground(NOTIFICATION_ID, foregroundNotification(this, R.string.cache_notification_saving));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast but still leaves the foreground.
        if (intent != null) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            String action;
            String message = null;
            // Nothing registered under this name gives ERROR with a message naming the file.
            if (map == null) {
                action = BROADCAST_ERROR;
                message = getString(R.string.cache_error_no_cache, filename);
            } else if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                try {
                    map.save(this, filename);
                    action = BROADCAST_SAVED;
                } catch (IOException | IllegalArgumentException e) {
                    action = BROADCAST_ERROR;
                    message = getString(R.string.cache_error_save, filename);
                }
            }
            Intent result = new Intent(action);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_FILENAME, filename);
            if (message != null) {
                result.putExtra(EXTRA_ERROR_MESSAGE, message);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
        // The argument true also removes the notification.
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        // Requests still queued see the flag and report CANCELLED instead of saving.
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }
}
