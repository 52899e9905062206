/*
 * Drives the audio player end to end under Robolectric. Each test calls open() to start the host,
 * clear saved positions and launch the Audio609922 screen, then acts through views, menus, the
 * seek bar, the audio focus listener or intents to AudioService. It then asserts on both the
 * service's state and what the screen shows. Every helper that changes something ends with
 * host.pump(), so the service and screen have handled the resulting work before the next
 * assertion. Track completion and preparation delays happen in simulated seconds by idling the
 * main looper's fake clock.
 */
package com.ixtelix.khadiii.androapp2020;

import static com.ixtelix.khadiii.androapp2020.AudioService.State.Paused;
import static com.ixtelix.khadiii.androapp2020.AudioService.State.Playing;
import static com.ixtelix.khadiii.androapp2020.AudioService.State.Stopped;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.ixtelix.khadiii.androapp2020.host.AppHost;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** The player jobs (4-8, 13, 15, 19, auto-resume), driven through the screen and AudioService's intents. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Prefix for AudioService intent extra keys; the play-intent test appends TRACK_INDEX,
     * PLAYLIST_ID and PLAYLIST_LOAD_INTENT to it.
     */
    private static final String X = "com.ixtelix.khadiii.androapp2020.extra.";
    /**
     * open() installs this only when it is still null, so a test can install it first and seed the
     * service before the screen opens.
     */
    private AppHost host;
    private Audio609922 screen;
    /**
     * Set by the create listener registered in open(), so tests can check which data source the
     * player was actually given.
     */
    private ShadowMediaPlayer media; // the last MediaPlayer created

    /**
     * Must run before any other helper, since they all read screen or host. The cache reset and
     * the create listener are set before the activity is built, so any player it makes is already
     * observed.
     */
    private AudioService open() {
        if (host == null) host = AppHost.install();
        AudioCacheService.registerCache("audio_cache.dat", null); // no positions left by earlier tests
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = shadow);
        // Takes the activity all the way to visible, so isShown() on its views can report true.
        screen = Robolectric.buildActivity(Audio609922.class).create().start().resume().visible().get();
        host.pump();
        return host.service(AudioService.class);
    }

    /**
     * Returns the very playlist the adapter holds; tests edit its items in place, and later row
     * taps play the edited items.
     */
    private Playlist shownList() {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).isShown();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    /**
     * Advancing the main looper's fake clock lets scheduled playback progress, completion and
     * delayed preparation run; pump then lets the services handle what that produced.
     */
    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.pump();
    }

    private RecyclerView.ViewHolder row(int i) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView creates no view holders until measured and laid out; rows outside the
        // 1000x4000 area would give a null holder.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(i);
    }

    private void tapRow(int i) {
        row(i).itemView.performClick();
        host.pump();
    }

    /** The row's context-menu entry with this title, from the row's own long-press menu; null when absent. */
    private MenuItem contextItem(int i, int title) {
        // Builds the menu the way a long press would, then matches by the resolved title string.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(i).itemView.createContextMenu(menu);
        for (int k = 0; k < menu.size(); k++) {
            if (menu.getItem(k).getTitle().toString().equals(screen.getString(title))) return menu.getItem(k);
        }
        return null;
    }

    private void select(MenuItem item) {
        // Fails the test if the screen reports the item as not handled, before anything is pumped.
        assertTrue(screen.onContextItemSelected(item));
        host.pump();
    }

    private void option(int id) {
        // A fresh options menu each call; the chosen item is fired directly rather than through a
        // click.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(id));
        host.pump();
    }

    private void drag(int ms) {
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // fromUser is true, as for a finger drag, so the screen treats ms as a user seek; it is
        // milliseconds because the bar's max is the track duration.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
        host.pump();
    }

    /** Drives the player's audio focus listener as the system would. */
    private void focus(int change) {
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // Uses the listener from the most recent focus request, so playback must have started
        // first, for example by tapping a row.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        host.pump();
    }

    private static AudioItem remote(String url) {
        // The URL is both the source and the cache key; the title "Remote" is what the failure
        // title shows.
        return new AudioItem(url, "Remote", "", AudioItem.Type.REMOTE);
    }

    @Test
    public void tappingARowPlaysItsAssetShowingTitleTotalAndPause() {
        AudioService player = open();
        tapRow(1);
        assertEquals(Playing, player.getState());
        assertEquals("Track Two", player.getCurrentItem().title);
        assertFalse(player.isStreaming());
        assertEquals("Track Two", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(AppHost.DURATION_MS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileAnyOtherRemoteOneStreams() throws IOException {
        AudioService player = open();
        String cached = "http://localhost/cached.mp3";
        shownList().items.set(0, remote(cached));
        shownList().items.set(1, remote("http://localhost/other.mp3"));
        AudioCacheMap cache = host.service(AudioCacheService.class).currentCache;
        File file = new File(cache.generatePath(cached));
        // An empty file is enough because the assertion compares only the data source path.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setPath(cached, file.getPath());
        cache.setPinned(cached, true);

        tapRow(0);
        assertEquals(Playing, player.getState());
        assertFalse(player.isStreaming());
        assertEquals(DataSource.toDataSource(file.getPath()), media.getDataSource());
        tapRow(1);
        assertEquals(Playing, player.getState());
        assertTrue(player.isStreaming());
        assertEquals(DataSource.toDataSource("http://localhost/other.mp3"), media.getDataSource());
    }

    @Test
    public void pauseThenPlayGoesOnStopReturnsToStartAndTheContextMenuPausesOrStopsTheCurrentTrack() {
        AudioService player = open();
        tapRow(0);
        idle(5);
        click(R.id.pause);
        int at = player.getPosition();
        assertEquals(Paused, player.getState());
        assertTrue(shown(R.id.play));
        idle(3);
        click(R.id.play);
        assertEquals(Playing, player.getState());
        assertEquals(at, player.getPosition(), 100);

        // Stop returns the time label to 0:00 and the seek bar progress to 0, not to where
        // playback was.
        option(R.id.stop);
        assertEquals(Stopped, player.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertTrue(shown(R.id.play));

        tapRow(0);
        // Pause appears only in the playing row's menu, so row 1 has none while row 0 plays.
        assertNull(contextItem(1, R.string.audio_context_menu_pause));
        select(contextItem(0, R.string.audio_context_menu_pause));
        assertEquals(Paused, player.getState());
        select(contextItem(0, R.string.audio_context_menu_stop));
        assertEquals(Stopped, player.getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextAndPreviousMoveTheServiceWhileItPlaysThisListElseTheListsCursor() {
        // The host is installed here so the service can hold another list before open() launches
        // the screen.
        host = AppHost.install();
        Playlist other = new Playlist();
        other.id = "other";
        other.items.add(remote("http://localhost/other.mp3"));
        host.service(AudioService.class).setPlaylist(other);
        AudioService player = open();
        int cursor = shownList().getCurrentIndex();
        // While the service plays a different list, Next moves only the shown list's cursor and
        // leaves the service stopped with its own list.
        click(R.id.next);
        assertEquals(cursor + 1, shownList().getCurrentIndex());
        assertSame(other, player.getPlaylist());
        assertEquals(Stopped, player.getState());

        tapRow(0);
        idle(5);
        // Once a row is tapped the service plays this list, so Next starts Track Two from its
        // beginning (within 500 ms) instead of carrying over the 5 seconds played.
        click(R.id.next);
        assertEquals(Playing, player.getState());
        assertEquals("Track Two", player.getCurrentItem().title);
        assertEquals(0, player.getPosition(), 500);
        assertEquals("Track Two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(Playing, player.getState());
        assertEquals("Track One", player.getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarMovesThePlayer() {
        AudioService player = open();
        tapRow(0);
        // Seeking to 20000 ms moves the player there within 100 ms, and the current-time label
        // reads 0:20.
        drag(20000);
        assertEquals(20000, player.getPosition(), 100);
        assertEquals("0:20", text(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleButtonsAreSavedAndChooseTheTrackAfterACompletedOne() {
        AudioService player = open();
        SharedPreferences prefs = screen.getSharedPreferences("com.ixtelix.khadiii.androapp2020.AudioActivity", 0);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        tapRow(3);
        idle(31);
        assertEquals(Stopped, player.getState());

        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        tapRow(1);
        idle(31);
        assertEquals(Playing, player.getState());
        assertEquals("Track Two", player.getCurrentItem().title);

        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        tapRow(3);
        idle(31);
        assertEquals("Track One", player.getCurrentItem().title);

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        Playlist list = player.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        // The expected next track is the entry that follows the current index in shuffleOrder, not
        // index + 1.
        int after = list.shuffleOrder.get(list.shuffleOrder.indexOf(list.getCurrentIndex()) + 1);
        // Track One has already played about a second since the wrap, so 30 more seconds finish it
        // and shuffle picks the successor.
        idle(30);
        assertEquals(after, list.getCurrentIndex());
        assertEquals(list.getItem(after), player.getCurrentItem());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    }

    @Test
    public void aTrackPlayedAgainStartsWhereItWasLeftUntilItsPositionIsReset() {
        AudioService player = open();
        tapRow(0);
        drag(20000);
        tapRow(1);
        drag(10000);
        tapRow(0);
        assertEquals(20000, player.getPosition(), 100);

        select(contextItem(1, R.string.audio_context_menu_reset_position));
        select(contextItem(0, R.string.audio_context_menu_reset_position));
        assertEquals(0, player.getPosition(), 100);
        assertEquals("0:00", text(R.id.time_current));
        tapRow(1);
        assertEquals(0, player.getPosition(), 100);
    }

    @Test
    public void aTrackThatFailsShowsItsErrorInTheTitle() {
        AudioService player = open();
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/gone.mp3"), new IOException("gone"));
        shownList().items.set(1, remote("http://localhost/gone.mp3"));
        tapRow(1);
        assertEquals(Stopped, player.getState());
        assertEquals("Unable to play Remote", text(R.id.track_title));
        assertTrue(shown(R.id.play));

        MediaInfo breaks = new MediaInfo(AppHost.DURATION_MS, 0);
        breaks.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> breaks);
        tapRow(0);
        idle(2);
        assertEquals(Stopped, player.getState());
        assertEquals("Unable to play Track One", text(R.id.track_title));
    }

    @Test
    public void pauseWhileAStreamIsPreparingKeepsItPaused() {
        AudioService player = open();
        // Every source gets a 2000 ms preparation delay, so right after the tap the service is
        // still Preparing while the screen already offers Pause.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(AppHost.DURATION_MS, 2000));
        shownList().items.set(1, remote("http://localhost/slow.mp3"));
        tapRow(1);
        assertEquals(AudioService.State.Preparing, player.getState());
        assertTrue(shown(R.id.pause));
        click(R.id.pause);
        // Idling past the 2 seconds lets preparation end; the earlier Pause must keep it Paused
        // rather than letting it start.
        idle(3);
        assertEquals(Paused, player.getState());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertEquals(Playing, player.getState());
    }

    @Test
    public void playNowLoadsTheSavedPlaylistIntoAServiceHoldingAnother() {
        // The play intent names track 1 and the shown list's id while the service holds a
        // different list. The attached load intent lets the service read the saved file, so it
        // switches to the screen's list and plays Track Two.
        AudioService player = open();
        Playlist other = new Playlist();
        other.id = "other";
        player.setPlaylist(other);
        Intent load = Audio609922_PlaylistManager.createLoadIntent(screen, "Audio609922_playlist.json");
        screen.startService(new Intent(player.getPlayAction(), null, screen, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 1)
                .putExtra(X + "PLAYLIST_ID", shownList().id)
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(screen, 1, load, 0)));
        host.pump();
        assertEquals(shownList().id, player.getPlaylist().id);
        assertEquals(Playing, player.getState());
        assertEquals("Track Two", player.getCurrentItem().title);
        assertEquals("Track Two", text(R.id.track_title));

        // A refresh that expands the list before the load arrives hands the service its tracks.
        player.setPlaylist(other);
        // This file name does not exist, so the load cannot supply the list; track index 2, Track
        // Three, can only come from the refreshed list.
        load = Audio609922_PlaylistManager.createLoadIntent(screen, "missing.json");
        screen.startService(new Intent(player.getPlayAction(), null, screen, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 2)
                .putExtra(X + "PLAYLIST_ID", shownList().id)
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(screen, 2, load, 0)));
        host.pump();
        option(R.id.refresh);
        assertEquals("Track Three", player.getCurrentItem().title);
    }

    @Test
    public void aShortFocusLossPausesAndItsRegainResumesUnlessTheUserOrTheScreenCancelledIt() {
        // A transient loss pauses and a gain resumes by default.
        AudioService player = open();
        tapRow(0);
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(Paused, player.getState());
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(Playing, player.getState());

        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Turning auto-resume off makes the next gain leave the player paused.
        player.setAutoResume(false);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(Paused, player.getState());

        // The user's Play, then Pause, after a short loss: a later regain leaves it paused.
        click(R.id.play);
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        click(R.id.play);
        click(R.id.pause);
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(Paused, player.getState());
    }
}
