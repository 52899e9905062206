/*
 * An IntentService that loads, expands and saves playlists on a background worker, handling one
 * queued intent at a time. Each step's status is kept in a field and also committed to shared
 * preferences, so other components can check progress through the static readStatus helpers
 * without binding to the service. Results go out as local broadcasts. The static currentPlaylist
 * links the steps: a load or setCurrentPlaylist must come before an expand or save, because those
 * two actions read it. A cancel intent is handled on the main thread in onStartCommand, which sets
 * volatile flags that the worker checks.
 */
package com.ixtelix.khadiii.androapp2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio609922_PlaylistManager extends IntentService {

    /**
     * Intent actions the service accepts; ACTION_CANCEL is acted on in onStartCommand rather than
     * in onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.ixtelix.khadiii.androapp2020.Audio609922.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ixtelix.khadiii.androapp2020.Audio609922.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ixtelix.khadiii.androapp2020.Audio609922.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ixtelix.khadiii.androapp2020.Audio609922.PlaylistManager.action.CANCEL";
    /**
     * Broadcasts sent through LocalBroadcastManager, so only receivers in this process get them;
     * each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixtelix.khadiii.androapp2020.Audio609922.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixtelix.khadiii.androapp2020.Audio609922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixtelix.khadiii.androapp2020.Audio609922.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixtelix.khadiii.androapp2020.Audio609922.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public  static final String BROADCAST_ERROR = "com.ixtelix.khadiii.androapp2020.Audio609922.PlaylistManager.broadcast.ERROR";
    /**
     * These extra keys use a different prefix from the actions, so getActionPrefix does not match
     * them.
     */
    public static final String EXTRA_FILENAME = "com.ixtelix.khadiii.androapp2020.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.ixtelix.khadiii.androapp2020.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.ixtelix.khadiii.androapp2020.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.ixtelix.khadiii.androapp2020.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixtelix.khadiii.androapp2020.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtelix.khadiii.androapp2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtelix.khadiii.androapp2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtelix.khadiii.androapp2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixtelix.khadiii.androapp2020.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Preferences file that holds the last status under PREF_STATUS, stored as the enum constant's
     * name.
     */
    private static final String SHARED_PREFERENCES = "com.ixtelix.khadiii.androapp2020.Audio609922.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Default staleness limit of 24 hours (86400000 ms), used only when a load intent has no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    // Status of the current load, expand or save operation
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and read by the worker thread; volatile makes the
     * write visible across threads.
     */
    private volatile boolean cancelled;

    //For broadcasting
    private LocalBroadcastManager broadcastManager;

    /**
     * The reader or writer currently in use, kept in a field so that onStartCommand and onDestroy
     * can mark it cancelled while the worker is using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the loaded playlist outlives each service instance; IntentService destroys itself
     * once its queue is empty.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio609922_PlaylistManager() {
        super(Audio609922_PlaylistManager.class.getSimpleName());
    }

    /**
     * Passes a max age of 0, so a playlist built this way loads whatever the file's timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio609922_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null without an exception when the load was cancelled or failed, or when the file is
     * stale; in the first two cases the status stays LOADING. Only a fresh load notifies
     * AudioService.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        Playlist playlist = null;

        // Assigned to the field before load starts, so a cancel arriving during the read can reach
        // this reader.
        this.playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {

            try {
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled()
                        && (playlistFile.state != Playlist.PlaylistFile.FileState.FAILED)) {

                   // The clock is read before loading, so the time spent reading does not count
                   // toward the age.
                   long age = now - playlistFile.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 1000 ms before now, age is
                    // 1000, which is FRESH. A timestamp in the future gives a negative age, which
                    // is STALE unless maxAge is 0 or less.
                    if ((maxAgeMillis <= 0)
                            || ((age >= 0)
                            && (age <= maxAgeMillis))) {
                        playlist = new Playlist(this.playlistFile, this );
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Gives UNKNOWN when the key is missing. valueOf needs the stored text to be an exact
     * PlaylistStatus constant name, which updateStatus always writes.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES,
                MODE_PRIVATE);
        if ((prefs != null)
                && (prefs.contains(PREF_STATUS))) {
            String value = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) ==  PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, not the instance field, so the answer reflects the last
     * committed step even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status ==  PlaylistStatus.LOADING) || (status ==  PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status ==  PlaylistStatus.SAVING) || (status ==  PlaylistStatus.EXPANDING);
    }

    /**
     * Matches the ACTION_ and BROADCAST_ constants, which all begin with this text.
     */
    public static String getActionPrefix() {
        return "com.ixtelix.khadiii.androapp2020.Audio609922.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every result path sends through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread even while the worker is busy, so cancelling here takes effect at
     * once instead of waiting in the queue. The cancel intent is still passed to super and queued,
     * and there it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null)
                && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress (status SAVING) is not interrupted; only reads, or writes that are
        // not part of a save step, are marked cancelled.
        if ((status != PlaylistStatus.SAVING)
                && (playlistFile != null)
                && ((playlistFile.state == Playlist.PlaylistFile.FileState.READING)
                || (playlistFile.state == Playlist.PlaylistFile.FileState.WRITING))) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if ((playlistExpander != null)
                && ((playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING)
                || (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Persisted before anything else, so isLoadingOrExpanding reports true for the
                // whole load.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The default applies only when the extra is absent. createLoadIntent always sets
                // 0, which turns the check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((filename == null)
                        || ("".equals(filename))) {

                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the null result, so a cancelled load sends an
                    // ERROR broadcast with status CANCELLED_LOADING rather than NOT_LOADED.
                    if ((cancelled)
                            || ((playlistFile != null) && (playlistFile.isCancelled()))
                            || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist == null) {

                        // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the reader failed without throwing.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);

                    } else {

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                updateStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = Audio609922_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Saved here so every later error broadcast can name the source playlist.
                    String currentPlaylistId = playlist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String expandedFilename =  intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving is possible only when the filename is not empty. A null filename
                    // still passes this check, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(expandedFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                    } else if (playlist != null) {

                        Resources resources = this.getResources();
                        if (resources != null) {

                            // Kept in a field so that cancel and onDestroy can stop this
                            // expansion.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

                            if (this.playlistExpander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypeResId);

                                // Starts from the source playlist's title, files, description and
                                // types; addTracks then adds the four resource arrays, which are
                                // read index by index in step.
                                playlistExpander.title = playlist.title;
                                playlistExpander.sourcePlaylistFiles = playlist.files;
                                playlistExpander.sourcePlaylistDescription = playlist.description;
                                playlistExpander.sourcePlaylistTypes = playlist.types;
                                expandedPlaylist = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancelled expander takes priority over a null result, so cancellation is
                    // reported as CANCELLED_EXPANDING, not ERROR_EXPANDING.
                    if ((playlistExpander != null)
                            && (playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);

                    } else if (expandedPlaylist == null) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);

                    } else {

                        updateStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist before receivers are told and
                        // before currentPlaylist changes.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs in the same intent, so the status moves on from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandedFilename);
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                updateStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Writes to the app's private file storage through openFileOutput in MODE_PRIVATE, which
     * replaces any existing file with that name. The result is reported by status and by a SAVED
     * or ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if ((playlist == null)
                || (filename == null)
                || ("".equals(filename))) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {

            updateStatus(PlaylistStatus.SAVING);

            this.playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile != null) {

                try {
                    DataOutputStream out = null;
                    // The state is set before the stream opens, so an open failure also ends in
                    // FAILED.
                    playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;

                    try {
                        out =
                                new DataOutputStream(
                                        new BufferedOutputStream(
                                                this.openFileOutput(filename, Context.MODE_PRIVATE)));
                        playlistFile.write(out);
                        playlistFile.state = Playlist.PlaylistFile.FileState.DONE;
                    } catch (IOException e) {
                        // Rethrown so that the outer catch sets ERROR_SAVING and sends the error
                        // broadcast; the SAVED broadcast is skipped.
                        playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                        throw e;
                    } finally {
                        // close sits in the inner finally so it runs even if flush throws. An
                        // IOException from either one also reaches the outer catch.
                        if (out != null) {
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }

                    // Reached only when the write, the flush and the close all succeeded.
                    updateStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);

                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field serves this instance, and commit writes the preferences synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void updateStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFERENCES,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status from the field, so callers must call updateStatus first; the filename and
     * playlist id extras are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
