/*
 * Plays one playlist at a time with a single MediaPlayer, which is created again for each track.
 * Commands come in through onStartCommand, and a bound client can call the public methods. Every
 * change is sent out as a local broadcast, and the state is also copied into the playlist.
 * Playlists that the playlist manager loads come in through static callbacks and are posted to the
 * main thread. A PLAY request for another playlist waits in the pending fields until that playlist
 * arrives. Playback positions go to a bound AudioCacheService. cacheService is null until the
 * binding connects and null again after the service disconnects or is destroyed, so every position
 * save and read is skipped while it is null.
 */
package com.ixtelix.khadiii.androapp2020;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The player: a started and bound service that plays one playlist with a MediaPlayer and reports
 * its state with local broadcasts.
 */
public class AudioService extends Service {
    /**
     * Preparing covers the time from prepareAsync to onPrepared; only Playing and Paused count as
     * prepared, and only those allow position, duration and seek calls on the player.
     */
    public enum State {Stopped, Preparing, Playing, Paused}

    private static final String PREFIX = "com.ixtelix.khadiii.androapp2020";
    private static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + ".audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 609922;

    // The running instance, for the playlist manager's static callbacks.
    private static volatile AudioService instance;

    /** Called by the playlist manager (on its worker thread) when it has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by the playlist manager (on its worker thread) when it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Posts to the main-thread handler so playlistArrived runs on the same thread as the commands
     * and player callbacks; nothing is posted when no service is running or the playlist is null.
     */
    private static void handOver(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(playlist);
                }
            });
        }
    }

    /** Where the next prepared track starts (ms) when above 0; reset to 0 once used. */
    public int startPosition;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager localBroadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * True only when the track's uri goes straight to the player, that is, when it is neither an
     * asset nor in the cache.
     */
    private boolean streaming;
    /**
     * Set only by a transient focus loss during playback (or by setAutoResume); a user pause and a
     * permanent focus loss clear it, so only the first case resumes on focus gain.
     */
    private boolean autoResume;
    private boolean pauseWhenPrepared; // a pause while the track is still preparing
    /**
     * A PLAY request waiting for its playlist to load; the id is cleared once the request is used
     * or the load intent fails, and an index of -1 means the playlist's current track.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes the cache service returns a ServiceBinder whose serviceRef holds that
            // service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // A transient loss pauses only real playback; during Preparing nothing changes and the
            // track still starts once prepared.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (state == State.Playing) {
                    pause();
                    autoResume = true;
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // The flag is cleared before pausing, so a later focus gain cannot resume
                // playback.
                autoResume = false;
                pause();
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Resumes only if the pause came from a transient loss and the user has not
                // changed the state since; otherwise a focus gain does nothing.
                if (autoResume && state == State.Paused) {
                    autoResume = false;
                    resume();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.NotificationChannel channel = new android.app.NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        // Bound in onCreate and unbound in onDestroy; BIND_AUTO_CREATE starts the cache service if
        // it is not running.
        bindService(new Intent("com.example.androapp2020.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again later.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        // Allow rebinding.
        return true;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // For example, if the service holds playlist "A", a PLAY with id "B" loads B first,
            // while a PLAY with id "A" or no id plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Play now for a playlist the service doesn't hold: load it, play on arrival.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // With no load intent the request is dropped and nothing plays.
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A failed send clears only the id; playlistArrived checks the id, so the
                        // old index is never used.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            autoResume = false; // a user's pause is not undone by a later focus gain
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                changeTrack(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                changeTrack(playlist.next(Playlist.Trigger.MANUAL));
            }
        }
        // The system does not restart the service after killing it; playback is restarted only by
        // a new command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stop() saves the position through cacheService, so it must run before the cache service
        // is unbound.
        stop();
        unbindService(cacheConnection);
        cacheService = null;
        // Cleared only if it still points to this service, so a newer instance is never
        // unregistered.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Copies the current state into the new playlist so it matches the player; the track that is
     * playing is not changed.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Returns -1 while stopped or preparing, because the player has no reliable position then.
     */
    public int getPosition() {
        return (player != null && isPrepared()) ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return (player != null && isPrepared()) ? player.getDuration() : -1;
    }

    /**
     * The broadcast is sent even when nothing is prepared, so listeners see the requested position
     * either way.
     */
    public void seekTo(int position) {
        if (player != null && isPrepared()) {
            player.seekTo(position);
        }
        Intent intent = broadcastIntent("POSITION_CHANGED");
        intent.putExtra(PREFIX + ".extra.SEEK_POSITION", position);
        localBroadcastManager.sendBroadcast(intent);
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    private void playlistArrived(Playlist loaded) {
        // Only the playlist a PLAY request is waiting for is taken; every other load or expansion
        // that arrives here is ignored.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            int index = pendingTrackIndex;
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(index);
        }
    }

    // Plays the track at index (the playlist's current track when -1); resumes it when paused.
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // An index of -1 means the playlist's current track, or track 0 when the playlist has no
        // current track yet.
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // isSame compares uris, so choosing the entry that is already loaded (even at another
        // index) moves the cursor without restarting; a paused track resumes, and a preparing or
        // playing one goes on as it is.
        if (player != null && state != State.Stopped && AudioItem.isSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                resume();
            }
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack(item);
    }

    // PREVIOUS / NEXT: a stopped service only moves its cursor.
    private void changeTrack(AudioItem item) {
        if (item == null) {
            return;
        }
        // When stopped, PREVIOUS or NEXT only changes currentItem and the text; no player is
        // created and no audio focus is requested.
        if (state == State.Stopped) {
            currentItem = item;
            setNowPlayingText(item);
            localBroadcastManager.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        } else {
            startTrack(item);
        }
    }

    private void startTrack(AudioItem item) {
        // Releases the old player before currentItem changes, so the old position is saved under
        // the old track's uri.
        releasePlayer(true);
        currentItem = item;
        setNowPlayingText(item);
        localBroadcastManager.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                String folder = (playlist != null) ? playlist.folder : null;
                // For example, folder "songs" and uri "a.mp3" give the asset path "songs/a.mp3";
                // with no folder the uri is used unchanged.
                String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else if (cacheService != null && cacheService.isCached(item.uri)) {
                player.setDataSource(cacheService.getCachePath(item.uri));
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
        } catch (Exception e) {
            fail();
            return;
        }
        requestFocus();
        // Clears any pause left over from an earlier track, so the new track starts unless it is
        // paused again while preparing.
        pauseWhenPrepared = false;
        setState(State.Preparing);
        player.prepareAsync();
    }

    private void pause() {
        // A pause during preparing is only recorded, and onPrepared applies it; in Stopped or
        // Paused a pause does nothing.
        if (state == State.Preparing) {
            pauseWhenPrepared = true;
        } else if (state == State.Playing) {
            player.pause();
            saveProgress(player.getCurrentPosition());
            setState(State.Paused);
        }
    }

    private void resume() {
        if (state == State.Paused && player != null) {
            requestFocus();
            player.start();
            setState(State.Playing);
        }
    }

    private void stop() {
        // The position is saved before the player is released; the Stopped broadcast then goes out
        // after focus is given up.
        releasePlayer(true);
        abandonFocus();
        setState(State.Stopped);
    }

    // A failed track: stop, then report (the screen shows the message after the Stopped state).
    private void fail() {
        // A failed track's position is not saved, so a broken playback does not overwrite the
        // stored position.
        releasePlayer(false);
        abandonFocus();
        setState(State.Stopped);
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(PREFIX + ".extra.ERROR_MESSAGE", getString(R.string.audio_player_error, nowPlayingText));
        localBroadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer(boolean saveProgress) {
        if (player != null) {
            // Only a prepared player has a valid position to save.
            if (saveProgress && isPrepared()) {
                saveProgress(player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
    }

    private void saveProgress(int position) {
        // Live streams never save a position, since there is nothing to return to.
        if (cacheService != null && currentItem != null && !isLiveStream(currentItem)) {
            cacheService.setItemProgress(currentItem.uri, position);
        }
    }

    private int storedProgress(AudioItem item) {
        if (cacheService != null && item != null && !isLiveStream(item)) {
            return cacheService.getItem(item.uri).progress;
        }
        return 0;
    }

    private static boolean isLiveStream(AudioItem item) {
        return item.type != null && item.type.isLiveStream();
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Ignores callbacks from a player that has since been released and replaced.
            if (mp != player) {
                return;
            }
            // For example, with no startPosition, a stored position of 30000 and a duration of
            // 180000, playback seeks to 30000; a stored 180000 does not seek and the track starts
            // at 0; a duration of 0 or less still seeks.
            int start = (startPosition > 0) ? startPosition : storedProgress(currentItem);
            startPosition = 0;
            int duration = mp.getDuration();
            if (start > 0 && (duration <= 0 || start < duration)) {
                mp.seekTo(start);
            }
            // The seek has already been done, so the deferred pause keeps the restored position
            // and resume() can start from it.
            if (pauseWhenPrepared) {
                setState(State.Paused);
                return;
            }
            mp.start();
            setState(State.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            // Finished: the next play of this track starts from the beginning.
            saveProgress(0);
            // Releases without saving, so the final position does not overwrite the 0 just stored.
            releasePlayer(false);
            // AUTOMATIC lets the playlist apply its repeat and shuffle rules; a null result ends
            // playback.
            AudioItem next = (playlist != null) ? playlist.next(Playlist.Trigger.AUTOMATIC) : null;
            if (next != null) {
                startTrack(next);
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                fail();
            }
            // Returning true marks the error as handled, so MediaPlayer does not then call
            // onCompletion and move on to the next track.
            return true;
        }
    };

    private void requestFocus() {
        if (audioManager != null) {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void abandonFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    private void setNowPlayingText(AudioItem item) {
        // Falls back to the uri when the title is null or empty, so the notification is never left
        // without a title.
        nowPlayingText = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + ".extra.NOW_PLAYING_TEXT", nowPlayingText);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Foreground with a notification only while preparing or playing; Paused and Stopped
        // remove the notification, so the system may stop an idle service.
        if (newState == State.Preparing || newState == State.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(PREFIX + ".extra.STATE", newState.name());
        localBroadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        Intent intent = new Intent(this, Audio609922.class);
        intent.putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private static Intent broadcastIntent(String name) {
        Intent intent = new Intent(PREFIX + ".broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT); // how custom actions are matched
        return intent;
    }
}
