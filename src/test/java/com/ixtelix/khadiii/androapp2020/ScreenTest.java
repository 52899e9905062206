/*
 * Drives the Audio609922 screen under Robolectric and checks its toolbar and controls, its list
 * rows, the saved mode icons, the options-menu and context-menu entries, what survives recreation
 * and the write-settings request before a ringtone. A receiver on the local broadcast manager
 * records every playlist manager broadcast into events, so tests can assert the exact load, expand
 * and save sequence. Each test starts from AppHost.install and opens the screen through open(). It
 * calls host.pump() after each step that posts work, before asserting. The last test starts the
 * manager service directly with LOAD intents and checks its answer for a missing, stale, fresh and
 * unnamed file.
 */
package com.ixtelix.khadiii.androapp2020;

import static com.ixtelix.khadiii.androapp2020.Audio609922_PlaylistManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.ixtelix.khadiii.androapp2020.host.AppHost;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The screen's jobs 1-3, 11, 16, 17, the write-settings step of job 10, and the manager's LOAD rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ScreenTest {
    private AppHost host;
    private File file;
    /** The manager's broadcasts, as "ACTION STATUS". */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        host = AppHost.install();
        // The playlist file the screen loads and the manager saves. Tests edit, write or delete it
        // to choose which path the manager takes.
        file = new File(host.app.getFilesDir(), "Audio609922_playlist.json");
        IntentFilter filter = new IntentFilter();
        // Only these five actions are recorded. Any other broadcast the app sends does not reach
        // events.
        for (String name : asList(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR)) {
            filter.addAction(name);
        }
        // An intent matches only if every category it carries is in the filter, so adding DEFAULT
        // keeps broadcasts that carry that category from being dropped. Intents with no category
        // still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA_STATUS);
                // Keeps the part of the action after its last dot, plus the status extra when one
                // is present. For example, an action ending in ".PLAYLIST_NOT_LOADED" with status
                // NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED NOT_FOUND".
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private ActivityController<Audio609922> open() {
        // setup() runs the activity through create, start, resume and visible. The pump that
        // follows lets the playlist arrive before rows are read.
        ActivityController<Audio609922> controller = Robolectric.buildActivity(Audio609922.class).setup();
        host.pump();
        return controller;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static List<String> rows(Activity a) {
        RecyclerView recycler = a.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Reads only the laid-out children, not the adapter, so it lists the rows on screen. On
        // this 1000dp-tall configuration the four default tracks all fit.
        for (int i = 0; i < recycler.getChildCount(); i++) titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    private static MenuItem option(Activity a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The entry of a row's context menu, built as the row's long press builds it. */
    private static MenuItem contextItem(Activity a, int row, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(a.getString(titleId))) return menu.getItem(i);
        }
        // Throws rather than returning null, so a missing entry fails the test with its title in
        // the message.
        throw new AssertionError("no context entry " + a.getString(titleId));
    }

    private void rename(String from, String to) throws Exception {
        // Rewrites the saved playlist by plain text replacement and leaves its timestamp
        // untouched, so the next load still treats the file as fresh and shows the new title.
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8").replace(from, to).getBytes("UTF-8"));
    }

    @Test
    public void opensWithTitleControlsRowsAndTheSavedModeIcons() {
        // The screen reads its modes from this preferences file under these keys. Committing
        // before open() makes it start in shuffle with repeat-one.
        host.app.getSharedPreferences("com.ixtelix.khadiii.androapp2020.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio609922 a = open().get();
        assertEquals("Audio Player", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", text(a, R.id.track_title));
        assertEquals(asList("Track One", "Track Two", "Track Three", "Track Four"), rows(a));
        ImageView play = a.findViewById(R.id.play), shuffle = a.findViewById(R.id.indicator_shuffle), repeat = a.findViewById(R.id.indicator_repeat);
        // getCreatedFromResId tells which drawable resource the view was given: here the
        // repeat-one icon, matching REPEAT_MODE ONE_TRACK.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Both modes are on: both icons take the accent tint of the play button.
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
    }

    @Test
    public void firstStartExpandsAndSavesThenLaterScreensLoadTheSavedFile() throws Exception {
        ActivityController<Audio609922> first = open();
        // With no saved file, the manager reports NOT_FOUND, then expands the default list and
        // saves it, in that order.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(asList("Track One", "Track Two", "Track Three", "Track Four"), rows(first.get()));
        assertTrue(file.exists());
        // The first screen is destroyed before the file is edited, so the edit is seen by a new
        // screen that reads the file afresh.
        first.pause().stop().destroy();
        host.pump();

        rename("Track Four", "Saved Four");
        events.clear();
        ActivityController<Audio609922> second = open();
        assertEquals("PLAYLIST_LOADED", events.get(0));
        assertEquals("Saved Four", rows(second.get()).get(3));

        // The screen is stopped, the file is edited, and the screen is restarted without being
        // recreated. The new title shows, so the playlist is reloaded on coming back and not only
        // on create.
        second.pause().stop();
        host.pump();
        rename("Saved Four", "Fresh Four");
        second.restart().resume();
        host.pump();
        assertEquals("Fresh Four", rows(second.get()).get(3));
    }

    @Test
    public void refreshSpinsWhileTheManagerExpandsThenSaves() {
        Audio609922 a = open().get();
        // With the file gone, refresh goes through expand and save rather than load, as the events
        // assert.
        assertTrue(file.delete());
        events.clear();
        MenuItem refresh = option(a, R.id.refresh);
        assertTrue(a.onOptionsItemSelected(refresh));
        // While the manager works, the refresh item carries a ProgressBar as its action view.
        // After pumping, the action view is null again and both events are recorded.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.pump();
        assertNull(refresh.getActionView());
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertTrue(file.exists());
    }

    @Test
    public void shareSendsTheListeningToText() {
        Audio609922 a = open().get();
        ShadowActivity shadow = shadowOf(a);
        // Row 1 is Track Two. The context entry shares that row's title even though nothing is
        // playing.
        assertTrue(a.onContextItemSelected(contextItem(a, 1, R.string.audio_context_menu_share)));
        Intent send = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Track Two", send.getStringExtra(Intent.EXTRA_TEXT));

        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.pump();
        a.onOptionsItemSelected(option(a, R.id.share));
        send = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Track Three", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void recreationKeepsTheStatusTextAndTheTrackInfoDialog() {
        ActivityController<Audio609922> controller = open();
        Audio609922 a = controller.get();
        // Track One fails to play: the screen shows the player's error message.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.pump();
        // The status is captured as shown, not hard-coded, so the check after recreation compares
        // against whatever the failure left.
        String status = text(a, R.id.track_title);
        // Track info on row 1 opens managed dialog 2, the id shown again after recreation.
        a.onContextItemSelected(contextItem(a, 1, R.string.audio_context_menu_track_info));
        host.pump();
        assertEquals("Track Two", text(ShadowDialog.getLatestDialog(), R.id.title_text));

        // recreate destroys the activity and builds a new one from its saved state. The status
        // text must come through that.
        controller.recreate();
        host.pump();
        a = controller.get();
        assertEquals(status, text(a, R.id.track_title));
        // Robolectric's activity keeps its dialogs itself and restores none: show dialog 2 as the
        // framework's restoreManagedDialogs would.
        a.showDialog(2);
        assertEquals("Track Two", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void gotoCurrentTrackShowsItsMessage() throws Exception {
        // A saved list of 30 tracks, longer than the screen.
        StringBuilder items = new StringBuilder();
        // Every item reuses track_1.mp3 and only the titles differ. Thirty rows do not all lay out
        // on this screen, which the null holder check below depends on.
        for (int i = 1; i <= 30; i++) items.append(i > 1 ? "," : "").append("{\"uri\":\"track_1.mp3\",\"title\":\"Track ").append(i).append("\",\"type\":\"ASSET\"}");
        // A current timestamp keeps the file fresh, so the screen loads these 30 items instead of
        // expanding the default list.
        Files.write(file.toPath(), ("{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"playlist_1050423_886711_609922\","
                + "\"folder\":\"Audio609922\",\"items\":[" + items + "]}").getBytes("UTF-8"));
        Audio609922 a = open().get();
        a.onOptionsItemSelected(option(a, R.id.goto_current_track));
        // Before any track plays, the entry only shows this toast.
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());

        // With track 30 playing and the list at its top, the entry brings that row into view.
        RecyclerView recycler = a.findViewById(R.id.recycler);
        // Index 29 is the last row, Track 30. Scrolling to the top and pumping leaves it without a
        // view holder until the goto entry scrolls to it.
        a.onTrackClick(29);
        recycler.scrollToPosition(0);
        host.pump();
        assertNull(recycler.findViewHolderForAdapterPosition(29));
        // The toast is reset first, so the null check at the end proves that a successful goto
        // shows no toast.
        ShadowToast.reset();
        a.onOptionsItemSelected(option(a, R.id.goto_current_track));
        host.pump();
        assertNotNull(recycler.findViewHolderForAdapterPosition(29));
        assertNull(ShadowToast.getLatestToast());
    }

    /** Settings.System.canWrite answers from the WRITE_SETTINGS app op. */
    private static void canWriteSettings(Activity a, boolean allowed) {
        shadowOf((AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), a.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void ringtoneWithoutWriteSettingsAsksFirstAndCancellingDropsTheRequest() {
        Audio609922 a = open().get();
        canWriteSettings(a, false);
        a.onContextItemSelected(contextItem(a, 0, R.string.audio_context_menu_ringtone));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.write_settings_permission_request), text(confirm, android.R.id.message));
        assertEquals(View.VISIBLE, confirm.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.VISIBLE, confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // Cancel, not the positive button. The request is dropped, so a result for request code 50
        // arriving later, even with the grant on, asks for no storage permission.
        confirm.cancel();
        host.pump();
        canWriteSettings(a, true);
        a.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(a).getLastRequestedPermission());

        // Confirmed instead, the grant goes on to the storage permission for the ringtone (1).
        canWriteSettings(a, false);
        a.onContextItemSelected(contextItem(a, 0, R.string.audio_context_menu_ringtone));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        // The request code is taken from the started intent rather than assumed, and is fed back
        // with the grant now on.
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        canWriteSettings(a, true);
        a.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
    }

    private void load(String name, long timestamp) throws Exception {
        // A timestamp of 0 leaves the file as it is: absent on the first call, since setUp opens
        // no screen. Otherwise it writes a minimal playlist with that timestamp and no items.
        if (timestamp != 0) Files.write(file.toPath(), ("{\"timestamp\":" + timestamp + ",\"items\":[]}").getBytes("UTF-8"));
        Intent load = new Intent(ACTION_LOAD, null, host.app, Audio609922_PlaylistManager.class);
        // A null name sends LOAD with no filename extra at all.
        if (name != null) load.putExtra(EXTRA_FILENAME, name);
        host.app.startService(load);
        host.pump();
    }

    @Test
    public void managerLoadAnswersFreshStaleMissingAndUnnamed() throws Exception {
        long hour = 3600 * 1000L;
        // This sequence traces the manager's LOAD rules. A missing file gives NOT_FOUND. A file 25
        // hours old gives STALE. One 23 hours old is LOADED. A LOAD with no filename gives ERROR
        // ERROR_LOADING. So the freshness limit lies between 23 and 25 hours.
        load(file.getName(), 0);
        load(file.getName(), System.currentTimeMillis() - 25 * hour);
        load(file.getName(), System.currentTimeMillis() - 23 * hour);
        load(null, 0);
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "ERROR ERROR_LOADING"), events);
    }
}
