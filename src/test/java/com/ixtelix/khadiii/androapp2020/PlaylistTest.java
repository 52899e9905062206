/*
 * Checks Playlist alone, without the screen or service. It covers which index next and previous
 * reach under each repeat mode and trigger, and how shuffle orders its visits. It also checks that
 * PlaylistFile writes and reads back an equal playlist and reports missing and malformed files.
 */
package com.ixtelix.khadiii.androapp2020;

import static com.ixtelix.khadiii.androapp2020.Playlist.RepeatMode.*;
import static com.ixtelix.khadiii.androapp2020.Playlist.Trigger.*;
import static org.junit.Assert.*;

import android.content.Context;
import com.ixtelix.khadiii.androapp2020.Playlist.PlaylistFile;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist model's navigation rules and its saved file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(int size) {
        Playlist p = new Playlist();
        for (int i = 0; i < size; i++) p.items.add(new AudioItem("t" + i, "Track " + i, "", AudioItem.Type.ASSET));
        return p;
    }

    private static int next(Playlist p, Playlist.Trigger trigger) {
        // next() returns null when it makes no move; this turns that into -1 so assertions name
        // either the new index or its absence.
        return p.next(trigger) == null ? -1 : p.getCurrentIndex();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist(3);
        assertEquals(0, next(p, MANUAL));
        assertEquals(0, p.previous() == null ? -1 : p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertEquals(-1, next(p, AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = ONE_TRACK;
        assertEquals(2, next(p, AUTOMATIC));
        assertEquals(-1, next(p, MANUAL));
        p.setCurrentIndex(0);
        assertEquals(1, next(p, MANUAL));

        p.repeatMode = ALL_TRACKS;
        p.setCurrentIndex(2);
        assertEquals(0, next(p, AUTOMATIC));
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceInItsOrderStartingWithTheCurrent() {
        Playlist p = playlist(6);
        p.setCurrentIndex(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        assertEquals(4, (int) p.shuffleOrder.get(0));
        Set<Integer> seen = new HashSet<>();
        seen.add(4);
        for (int position = 1; position < 6; position++) {
            assertEquals((int) p.shuffleOrder.get(position), next(p, MANUAL));
            seen.add(p.getCurrentIndex());
        }
        assertEquals(6, seen.size());
        assertEquals(-1, next(p, MANUAL));
        p.previous();
        assertEquals((int) p.shuffleOrder.get(4), p.getCurrentIndex());
    }

    @Test
    public void playlistFileRoundTripsAndReportsMissingAndBadFiles() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = playlist(3);
        p.id = "list";
        p.folder = "Audio609922";
        p.ownerClassName = Audio609922.class.getName();
        p.items.get(1).type = AudioItem.Type.REMOTE;
        p.items.get(1).artist = "Band";
        p.repeatMode = ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        p.shuffle();
        p.playerState = AudioService.State.Paused;
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("p.json", 0))) {
            new PlaylistFile(p).write(out);
        }
        PlaylistFile file = new PlaylistFile();
        file.load(context, "p.json");
        assertEquals(PlaylistFile.FileState.DONE, file.state);
        assertTrue(System.currentTimeMillis() - file.timestamp < 60000);
        assertEquals(p, new Playlist(file, context));

        try {
            new PlaylistFile().load(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("bad.json", 0))) {
            // A truncated JSON object, so reading it must fail as a parse error rather than as a
            // missing file.
            out.writeBytes("{\"items\":");
        }
        PlaylistFile bad = new PlaylistFile();
        try {
            bad.load(context, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            // FileNotFoundException is itself an IOException, so it is caught first to fail if a
            // bad file were reported as missing.
            fail();
        } catch (IOException expected) {
            assertEquals(PlaylistFile.FileState.FAILED, bad.state);
        }
    }
}
