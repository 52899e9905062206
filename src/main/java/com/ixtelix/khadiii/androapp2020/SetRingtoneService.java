/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time. It checks the
 * item, finds or creates the public folder for the sound type, names the file from the title,
 * fills it from openAudio, registers it with addToMediaStore and sets the returned uri as that
 * type's default. openAudio tries a bundled asset first, then a download recorded in the
 * audio_cache.dat cache, then a fresh HTTP fetch. Any exception becomes one ERROR broadcast
 * carrying the title and the exception message. Every non-null intent therefore produces exactly
 * one RINGTONE_SET or ERROR broadcast.
 */
package com.ixtelix.khadiii.androapp2020;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track's audio (bundled asset, cached download or its URL) into the public ringtones,
 * notifications or alarms folder, adds it to the media store as that kind and makes it the
 * default sound. Broadcasts RINGTONE_SET or ERROR, each with a MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.ixtelix.khadiii.androapp2020.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.ixtelix.khadiii.androapp2020.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.ixtelix.khadiii.androapp2020.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_MESSAGE = "com.ixtelix.khadiii.androapp2020.SetRingtoneService.MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = "com.ixtelix.khadiii.androapp2020.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.ixtelix.khadiii.androapp2020.SetRingtoneService.ERROR";

    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * The limit applies separately to connecting and to each blocking read of the download.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to ringtone. Any value other than the three sound types later
        // fails in getDirectoryType and is reported as ERROR.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The title is computed before the try so the error message can use it. Example: a blank
        // title gives the uri as text, a null uri gives "null", and a null item gives "".
        String title = item != null && item.title != null && item.title.trim().length() > 0 ? item.title.trim() : (item != null ? String.valueOf(item.uri) : "");
        try {
            // Checked before any storage is touched. A live stream is refused like a missing uri
            // or type, and the IOException message ends up in the ERROR broadcast.
            if (item == null || item.uri == null || item.type == null || item.type.isLiveStream()) {
                throw new IOException("No track to copy");
            }
            File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
            // An existing directory skips mkdirs. mkdirs returning false means the folder could
            // not be created.
            if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
                throw new IOException("No folder for type " + type);
            }
            File file = new File(directory, getFileName(item));
            // A file with the same name in that folder is overwritten. copy closes whichever input
            // stream openAudio returned.
            copy(openAudio(item, folder), file);
            // The default sound is set only after the copy has finished, because a failed copy
            // throws before this line.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, title, type));
            broadcast(BROADCAST_RINGTONE_SET, getString(getSetMessageId(type), title));
        } catch (Exception e) {
            // getMessage may be null. String.valueOf turns it into "null", so the format argument
            // is never null.
            broadcast(BROADCAST_ERROR, getString(R.string.ringtone_error, title, String.valueOf(e.getMessage())));
        }
    }

    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
        }
        // Any other int, for example TYPE_ALL, lands here, and onHandleIntent reports it as ERROR.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Unknown types fall back to the ringtone message, but getDirectoryType has already rejected
     * them before this is called.
     */
    private static int getSetMessageId(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return R.string.ringtone_set_notification_message;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            return R.string.ringtone_set_alarm_message;
        }
        return R.string.ringtone_set_message;
    }

    /**
     * The title, else the uri's last segment, made safe for a file name, with ".mp3" added
     * unless it already ends so.
     */
    private static String getFileName(AudioItem item) {
        String name = item.title;
        if (name == null || name.trim().length() == 0) {
            name = Uri.parse(item.uri).getLastPathSegment();
        }
        // Example: "A/B: live?" becomes "A_B_ live_", which yields "A_B_ live_.mp3". A name still
        // blank after the uri fallback becomes "track".
        name = name == null || name.trim().length() == 0 ? "track" : name.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        // The check ignores case, so "Song.MP3" is kept as it is rather than turned into
        // "Song.MP3.mp3".
        return name.toLowerCase().endsWith(".mp3") ? name : name + ".mp3";
    }

    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // When a folder is given, the uri is read relative to it. Example: folder "audio" and
            // uri "a.mp3" open the asset "audio/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
        // No cache registered under audio_cache.dat, an uncacheable item or an unrecorded uri all
        // fall through to the network.
        if (item.isCacheable() && cache != null && cache.isCached(item.uri)) {
            String path = cache.getCachePath(item.uri);
            // A record whose file is missing also falls through to the network instead of failing.
            if (path != null && path.length() > 0 && new File(path).isFile()) {
                return new FileInputStream(path);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Only 200 is accepted. Example: a 404 disconnects and fails with "HTTP 404".
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code);
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // The audio is copied in 8 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Inserts the file into the media store and returns its entry. When the entry can't be read
     * back (no media provider, as under Robolectric), the file's own uri is returned instead.
     */
    private Uri addToMediaStore(File file, String title, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Exactly one of the three flags is true: the one for the chosen type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = null;
        try {
            // getContentUriForPath picks the external or the internal audio table depending on
            // where the path lies.
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            // Reading the row back confirms the insert produced a usable entry. No cursor or an
            // empty cursor counts as no entry.
            Cursor cursor = uri != null ? getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null) : null;
            if (cursor != null) {
                try {
                    if (!cursor.moveToFirst()) {
                        uri = null;
                    }
                } finally {
                    cursor.close();
                }
            } else {
                uri = null;
            }
        } catch (RuntimeException e) {
            uri = null;
        }
        return uri != null ? uri : Uri.fromFile(file);
    }

    private void broadcast(String action, String message) {
        Intent intent = new Intent(action);
        // With this category set, a receiver's IntentFilter must list CATEGORY_DEFAULT, because a
        // filter matches only if it contains every category the intent carries.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_MESSAGE, message);
        // Only receivers registered with this process's LocalBroadcastManager get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
