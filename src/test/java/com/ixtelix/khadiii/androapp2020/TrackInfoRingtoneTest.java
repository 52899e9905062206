/*
 * Tests the track info and set-as-sound context entries of Audio609922 against a local HTTP server
 * and a saved playlist of four rows: a bundled asset, a live stream served here, a stream on a
 * closed port and a remote track that answers 404. The server's /7.html handler waits on the gate
 * latch before answering, so a test can hold a stream query open while it cancels the progress
 * dialog. Helpers build a row's context menu from the row's own listener, pick an entry and poll
 * until the info dialog shows. The sound tests drive the write-settings app op and the storage
 * permission through shadows. They check each default sound's URI and copied bytes through
 * RingtoneManager and the content resolver.
 */
package com.ixtelix.khadiii.androapp2020;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.ixtelix.khadiii.androapp2020.host.AppHost;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Track info (job 9) and set as ringtone / notification / alarm (job 10) from the context menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class TrackInfoRingtoneTest {
    /**
     * Row positions in the saved playlist, in the order of its items.
     */
    private static final int ASSET = 0, STREAM = 1, DEAD = 2, MISSING = 3;
    private HttpServer server;
    /**
     * A count of 0 lets the handler answer at once. A test swaps in a count-1 latch to hold the
     * answer. It is volatile because the server thread reads it.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private AppHost host;
    private Audio609922 activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port on loopback, and a backlog of 0 leaves the queue length to
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // Waits at most 10 seconds, so a latch that is never released cannot hold the
                // server thread for good. An interrupt is ignored and the body is sent anyway.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // The assertions below read this body as 5 current and 100 max listeners, 9 peak and
            // 128 kbps. Everything after the sixth comma is the song title, comma included.
            byte[] body = "<html><body>5,1,9,100,7,128,Band - Song, Part 2</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Binds a socket only to learn a free port, then closes it, so the DEAD stream points at a
        // port with nothing listening.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int deadPort = closed.getLocalPort();
        closed.close();
        String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":";
        // A saved playlist under a day old is what the screen loads: a bundled track, a live stream
        // served here, one on a closed port and a remote track that answers 404.
        String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"playlist_1050423_886711_609922\","
                + "\"folder\":\"Audio609922\",\"items\":["
                + "{\"uri\":\"track_1.mp3\",\"title\":\"Track One\",\"description\":\"The first bundled track\",\"type\":\"ASSET\"},"
                + "{\"uri\":\"" + base + server.getAddress().getPort() + "/;stream.mp3\",\"title\":\"Radio\",\"description\":\"Live radio\",\"type\":\"STREAM\"},"
                + "{\"uri\":\"" + base + deadPort + "/\",\"title\":\"Gone\",\"description\":\"Off the air\",\"type\":\"STREAM\"},"
                + "{\"uri\":\"" + base + server.getAddress().getPort() + "/missing.mp3\",\"title\":\"Missing\",\"type\":\"REMOTE\"}]}";
        host = AppHost.install();
        // Uses the same name the screen loads. The current timestamp keeps the file fresh, so the
        // screen shows these four rows rather than the default list.
        try (FileOutputStream out = host.app.openFileOutput("Audio609922_playlist.json", 0)) {
            out.write(json.getBytes("UTF-8"));
        }
        // The pump after the lifecycle steps lets the screen load the saved playlist before any
        // row is used.
        activity = Robolectric.buildActivity(Audio609922.class).create().start().resume().visible().get();
        host.pump();
    }

    @After
    public void tearDown() {
        gate.countDown();
        server.stop(0);
    }

    /** The row's context-menu entry with this title (null if absent), built by the row's own long-press listener. */
    private MenuItem entry(int row, int titleId) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // findViewHolderForAdapterPosition needs the row laid out. All four rows fit on this
        // configuration.
        recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(titleId).contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        // Returns null rather than failing, so a test can check that an entry is no longer
        // offered.
        return null;
    }

    private void select(int row, int titleId) {
        MenuItem item = entry(row, titleId);
        assertNotNull(activity.getString(titleId), item);
        activity.onContextItemSelected(item);
    }

    /** Info on the row; returns the track info dialog once it shows. */
    private Dialog info(int row) {
        select(row, R.string.audio_context_menu_track_info);
        return awaitInfo();
    }

    private Dialog awaitInfo() {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !infoShowing()) host.pump(100);
        assertTrue(infoShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static boolean infoShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The title_text view is what tells the info dialog apart from the progress dialog or an
        // alert.
        return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
    }

    /**
     * Closes the info dialog. Robolectric's showDialog prepares a managed dialog only when it
     * creates it (Android prepares it on every show), so the closed dialog is dropped too.
     */
    private void close(Dialog d) {
        d.dismiss();
        // Drops managed dialog 2, so the next Info creates it anew with the new row's data.
        activity.removeDialog(2);
    }

    private static String text(Dialog d, int id) {
        View v = d.findViewById(id);
        // Hidden views read as null, so assertNull checks that a section is not shown.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    @Test
    public void infoShowsStreamStatisticsOrTitleAndDescription() throws Exception {
        // Cancelling the progress dialog ends the query: no info dialog follows.
        gate = new CountDownLatch(1);
        // With the gate held, the server cannot answer, so the progress dialog stays up until it
        // is cancelled.
        select(STREAM, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        // The gate is released only after the cancel, so the query finishes after being cancelled
        // and its result must be ignored.
        gate.countDown();
        // Info tasks run one at a time (AsyncTask's serial executor): once this runs, the cancelled
        // query has finished and whatever it posted is in the main looper.
        CountDownLatch finished = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(finished::countDown);
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        host.pump();
        assertFalse(infoShowing());
        assertFalse(progress.isShowing());

        // The song title keeps its own comma.
        String nl = System.getProperty("line.separator");
        Dialog d = info(STREAM);
        // The track title and the song from the server are joined by a blank line.
        assertEquals("Radio" + nl + nl + "Band - Song, Part 2", text(d, R.id.title_text));
        assertEquals("Status: online" + nl + "Listeners: 5 of 100" + nl + "Peak listeners: 9" + nl + "Max listeners: 100"
                + nl + "Bitrate: 128 kbps", text(d, R.id.shoutcast_text));
        assertEquals("Live radio", text(d, R.id.description_text));
        assertNull(text(d, R.id.artist_text));
        close(d);

        d = info(DEAD);
        assertEquals("Gone", text(d, R.id.title_text));
        assertNull(text(d, R.id.shoutcast_text));
        assertEquals("Off the air", text(d, R.id.description_text));
        close(d);
        // A second Info on the unreachable stream starts no query and shows at once.
        select(DEAD, R.string.audio_context_menu_track_info);
        assertNull(activity.trackInfoTask);
        assertEquals("Gone", text(awaitInfo(), R.id.title_text));
        close(ShadowDialog.getLatestDialog());

        // The asset has no stream statistics, so the shoutcast section is hidden and the playlist
        // description is shown.
        d = info(ASSET);
        assertEquals("Track One", text(d, R.id.title_text));
        assertNull(text(d, R.id.shoutcast_text));
        assertEquals("The first bundled track", text(d, R.id.description_text));
    }

    /**
     * The three arrays run in parallel: index i pairs a RingtoneManager type with its menu entry
     * and the public folder its copy lands in.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final int[] ENTRIES = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
            R.string.audio_context_menu_alarm_sound};
    private static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};

    /** Settings.System.canWrite answers from the app op (the system's grant screen sets it). */
    private void canWriteSettings(boolean allowed) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The kind's default sound is a file in the kind's public folder with the bundled track's bytes. */
    private void assertSetToTrack(int type, String folder) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        assertNotNull("default for type " + type, uri);
        // The default's path must sit directly in the kind's public folder.
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), new File(uri.getPath()).getParentFile());
        try (InputStream copy = activity.getContentResolver().openInputStream(uri);
             InputStream track = activity.getAssets().open("Audio609922/track_1.mp3")) {
            // Compares the whole contents of the asset and the copy, not just their sizes.
            assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
        }
    }

    private void assertNothingSet() {
        // Pumps first, so any pending work would already have set a default before the check.
        host.pump();
        for (int type : TYPES) assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
    }

    @Test
    public void eachEntrySetsThatDefaultSoundToACopyOfTheTrack() throws Exception {
        // Both grants are given up front, so each entry goes straight to the copy with no dialog.
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int i = 0; i < TYPES.length; i++) {
            select(ASSET, ENTRIES[i]);
            host.pump();
            assertSetToTrack(TYPES[i], FOLDERS[i]);
        }
        // The service's result shows on the screen, success or error.
        assertEquals("Track One set as alarm sound", ShadowToast.getTextOfLatestToast());
        // The server has no context matching /missing.mp3, so it answers 404, and the failure
        // reaches the same toast path as a success.
        select(MISSING, R.string.audio_context_menu_alarm_sound);
        host.pump();
        assertEquals("Could not set Missing: HTTP 404", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamsMissingStorageAndRingtonesWithoutTelephonyAreRefused() {
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The refusal is immediate: the toast is checked with no pump.
        select(STREAM, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());

        // With storage removed, the entry is refused before any copy is made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(ASSET, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
        // Storage is restored so the telephony check below fails only on telephony.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The ringtone entry, picked from a menu built while the phone had telephony, is refused
        // once it has none; a new menu no longer offers it.
        MenuItem ringtone = entry(ASSET, R.string.audio_context_menu_ringtone);
        // PHONE_TYPE_NONE makes the device report no telephony.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(ASSET, R.string.audio_context_menu_ringtone));
        activity.onContextItemSelected(ringtone);
        assertEquals("This device has no telephony, so it cannot set a ringtone.", ShadowToast.getTextOfLatestToast());
        // None of the three refusals set any default sound.
        assertNothingSet();
    }

    @Test
    public void withoutTheWriteSettingsGrantItsConfirmDialogComesFirst() throws Exception {
        // MODE_ERRORED makes canWrite false, so the entry shows the confirm dialog instead of
        // copying.
        canWriteSettings(false);
        select(ASSET, R.string.audio_context_menu_alarm_sound);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set a sound, allow this app to modify system settings.",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        assertNothingSet();

        // OK opens the system's grant screen; back with the grant, the storage permission is asked,
        // and once granted the alarm is set.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        canWriteSettings(true);
        // receiveResult answers the intent the activity started, so the screen's own request code
        // is used.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted on the application and the result is delivered, which lets the
        // pending alarm request go through.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertSetToTrack(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }
}
